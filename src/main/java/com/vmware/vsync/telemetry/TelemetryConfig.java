/*
 * Reads an HTTP proxy host and port from a sysconfig-style file into static fields that the
 * telemetry sender consults before each POST. The getters return whatever the last read left,
 * initially an empty host and port 0.
 */
package com.vmware.vsync.telemetry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TelemetryConfig
{
   private static String PROXY_CONFIG_PATH = "/etc/sysconfig/proxy";
   /**
    * Path read by readProxyConfig; setProxyConfigPath changes it for all later reads in the
    * process.
    */
   private static String _proxyConfigPath = PROXY_CONFIG_PATH;
   public static String _proxyHost = "";
   public static int _proxyPort = 0;
   private static final Log _logger = LogFactory.getLog(TelemetryConfig.class);

   public static void setProxyConfigPath(String path) {
      _proxyConfigPath = path;
      _logger.info("Setting proxy config path to " + path);
   }

   public static String getProxyHost() {
      return _proxyHost;
   }

   public static int getProxyPort() {
      return _proxyPort;
   }

   /**
    * Takes the first line starting with HTTP_PROXY and the text after its last '=', without quotes
    * or a scheme. "HTTP_PROXY=proxy.local:3128" and HTTP_PROXY="http://proxy.local:3128" give host
    * proxy.local, port 3128. Without a colon the previous values stay. Any error clears the host,
    * so senders connect directly.
    */
   public static void readProxyConfig() throws IOException
   {
      BufferedReader br = null;
      String line = "";

      try {
         _logger.info("Reading proxy from: " + _proxyConfigPath);
         br = new BufferedReader(new FileReader(_proxyConfigPath));
         while ((line = br.readLine()) != null)
         {
            if (line.startsWith("HTTP_PROXY"))
            {
               String proxy = null;
               if (line.contains("=")) {
                  proxy = line.split("=")[line.split("=").length-1]
                        .replaceAll("^[\"']|[\"']$", "").replaceFirst("^[A-Za-z]+://", "");
               }
               if (proxy != null && proxy.contains(":")) {
                  _proxyHost = proxy.split(":")[0];
                  // A port that is not a number, such as 3128/ from a trailing slash, throws here
                  // and lands in the catch, which clears the host.
                  _proxyPort = Integer.parseInt(proxy.split(":")[1]);
               }
               break;
            }
         }
      } catch (Exception e) {
         _proxyHost = "";
         _logger.info("readProxyConfig read error. Proxy host is not set.");
      } finally {
         if (br != null) {
            br.close();
         }
      }
   }
}
