/*
 * Tests how telemetry items are sent, using a local CollectorStub as the receiver. It covers the
 * collector URLs that setInstanceId registers, FIPS sidecar mode, pushing with and without an
 * instance id, how send failures surface, and proxy settings read from a file. TelemetryConfig's
 * proxy path and the VC_FIPS_SIDECAR system property are static, JVM-wide state, so every test
 * runs between start and stop, which set and then reset both.
 */
package com.vmware.vsync.telemetry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import collector.CollectorStub;

public class SendingTest
{
   /**
    * Expected path and query of every accepted send; the instance id goes after the trailing
    * "_i=", and the stub accepts a POST only when both _c and _i are present.
    */
   static final String PATH = "/ph-stg/api/hyper/send?_c=multisddc.1&_i=";

   @TempDir
   Path _dir;
   CollectorStub _collector;

   @BeforeEach
   public void start() throws Exception
   {
      _collector = new CollectorStub();
      // Points the proxy config at a file that is never created, so no proxy applies unless a test
      // writes one with proxyFile.
      TelemetryConfig.setProxyConfigPath(_dir.resolve("no-proxy").toString());
   }

   @AfterEach
   public void stop()
   {
      _collector.stop();
      // Restores the shared static path and clears the FIPS flag so later tests start from the
      // non-FIPS default.
      TelemetryConfig.setProxyConfigPath("/etc/sysconfig/proxy");
      System.clearProperty("VC_FIPS_SIDECAR");
   }

   DataItemAbstract itemFor(String endpoint)
   {
      DataItemAbstract item = new SyncRetriesDataItem("retries-1");
      item.addToPayload(SyncRetriesDataItem.STATUS_COL, "SUCCESS");
      // Sends to the stub instead of the collector URL that setInstanceId would register.
      item._defaultEndpoint = endpoint;
      return item;
   }

   void proxyFile(String text) throws Exception
   {
      Path file = Files.writeString(_dir.resolve("proxy"), text);
      TelemetryConfig.setProxyConfigPath(file.toString());
   }

   @Test
   public void instanceIdRegistersCollectorUrls()
   {
      DataItemAbstract item = new SyncRetriesDataItem("retries-1");
      item.setInstanceId("inst-1");
      assertEquals("https://collector.example" + PATH + "inst-1", item._urlMap.get(DataItemAbstract.DEFAULT_ENDPOINT));
      assertEquals("http://localhost/analytics/telemetry" + PATH + "inst-1", item._urlMap.get(DataItemAbstract.ALT_ENDPOINT));

      // With the flag on, the local analytics URL becomes the default endpoint and no alternate
      // endpoint is registered.
      System.setProperty("VC_FIPS_SIDECAR", "true");
      DataItemAbstract fips = new SyncRetriesDataItem("retries-2");
      fips.setInstanceId("inst-2");
      assertEquals("http://localhost/analytics/telemetry" + PATH + "inst-2", fips._urlMap.get(DataItemAbstract.DEFAULT_ENDPOINT));
      assertFalse(fips._urlMap.containsKey(DataItemAbstract.ALT_ENDPOINT));
   }

   @Test
   public void pushDeliversSerializedPayload() throws Exception
   {
      DataItemAbstract item = itemFor(_collector.getUrl());
      item.setInstanceId("inst-1");
      item.pushToVac();
      assertArrayEquals(new String[] { PATH + "inst-1", item.serializePayload() }, _collector.next());

      // next waits up to five seconds, which leaves time for a scheduled push to arrive.
      item.schedulePushToVac();
      assertArrayEquals(new String[] { PATH + "inst-1", item.serializePayload() }, _collector.next());
   }

   @Test
   public void pushWithoutInstanceIdSendsNothing() throws Exception
   {
      DataItemAbstract item = itemFor(_collector.getUrl());
      item.pushToVac();
      item.setInstanceId("");
      item.pushToVac();
      item.setInstanceId("inst-1");
      item.pushToVac();
      // Pushes with no id or an empty id would still reach the stub and be kept, since their query
      // carries _i, so the first kept request being inst-1 shows they sent nothing.
      assertEquals(PATH + "inst-1", _collector.next()[0]);
   }

   @Test
   public void failedSendsThrowFromSendPostButNotFromPush() throws Exception
   {
      // The query has no _i, so the stub answers 400 and sendPostRequest must throw with that
      // code.
      RuntimeException e = assertThrows(RuntimeException.class,
            () -> DataItemAbstract.sendPostRequest(_collector.getUrl() + "/ph-stg/api/hyper/send?_c=multisddc.1", "{}"));
      assertTrue(e.getMessage().contains("HTTP error code : 400"), e.getMessage());

      int port;
      // Binds a free port and closes it at once, so nothing listens there and the push's
      // connection fails without throwing.
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      DataItemAbstract item = itemFor("http://127.0.0.1:" + port);
      item.setInstanceId("inst-1");
      assertDoesNotThrow(item::pushToVac);
   }

   @Test
   public void sendGoesThroughProxyFromFile() throws Exception
   {
      proxyFile("HTTP_PROXY=127.0.0.1:" + _collector.getPort() + "\n");
      // The .invalid host never resolves, so the request can reach the stub only through the
      // proxy.
      DataItemAbstract.sendPostRequest("http://collector.invalid" + PATH + "inst-1", "{}");
      assertEquals(PATH + "inst-1", _collector.next()[0]);
   }

   @Test
   public void readProxyConfigTakesFirstValidProxyLine() throws Exception
   {
      proxyFile("# comment\nHTTP_PROXY=proxy.local:3128\nHTTP_PROXY=other.local:8080\n");
      TelemetryConfig.readProxyConfig();
      assertEquals("proxy.local", TelemetryConfig.getProxyHost());
      assertEquals(3128, TelemetryConfig.getProxyPort());

      proxyFile("HTTP_PROXY=nocolon\n");
      // A line without host:port leaves the previously read proxy unchanged.
      TelemetryConfig.readProxyConfig();
      assertEquals("proxy.local", TelemetryConfig.getProxyHost());
      assertEquals(3128, TelemetryConfig.getProxyPort());

      proxyFile("HTTP_PROXY=\"http://quoted.local:8080\"\n");
      TelemetryConfig.readProxyConfig();
      assertEquals("quoted.local", TelemetryConfig.getProxyHost());
      assertEquals(8080, TelemetryConfig.getProxyPort());

      TelemetryConfig.setProxyConfigPath(_dir.resolve("missing").toString());
      // A missing file resets the host to empty.
      TelemetryConfig.readProxyConfig();
      assertEquals("", TelemetryConfig.getProxyHost());
   }
}
