/*
 * Stand-in for the telemetry collector, which can't be had here; not the real service. It listens
 * on 127.0.0.1 on a free port. A POST whose query carries both _c and _i gets 201 and is kept
 * (path with query, and body) for its caller; anything else gets 400. A request that reaches it as
 * an HTTP proxy, with an absolute URL, is handled the same.
 */
package collector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CollectorStub
{
   private final HttpServer _server;
   private final BlockingQueue<String[]> _received = new LinkedBlockingQueue<String[]>();

   public CollectorStub() throws IOException
   {
      _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      _server.createContext("/", this::handle);
      _server.start();
   }

   public int getPort()
   {
      return _server.getAddress().getPort();
   }

   public String getUrl()
   {
      return "http://127.0.0.1:" + getPort();
   }

   /**
    * The next kept request as {path with query, body}, waiting up to 5 seconds for one still on
    * its way; null when none came.
    */
   public String[] next() throws InterruptedException
   {
      return _received.poll(5, TimeUnit.SECONDS);
   }

   public void stop()
   {
      _server.stop(0);
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      URI uri = exchange.getRequestURI();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int code = 400;
      if (exchange.getRequestMethod().equals("POST") && uri.getRawQuery() != null) {
         List<String> names = Arrays.asList(uri.getRawQuery().replaceAll("=[^&]*", "").split("&"));
         if (names.contains("_c") && names.contains("_i")) {
            code = 201;
         }
      }
      exchange.sendResponseHeaders(code, -1);
      exchange.close();
      if (code == 201) {
         _received.add(new String[] { uri.getRawPath() + "?" + uri.getRawQuery(), body });
      }
   }
}
