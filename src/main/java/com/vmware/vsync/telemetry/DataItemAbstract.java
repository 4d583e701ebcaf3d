/*
 * Builds telemetry records as string key/value pairs, turns them into a flat JSON object and POSTs
 * it to a collector. The constructor picks the endpoints and stores the id under @id; subclasses
 * add @type and a component tag, and callers fill columns. setInstanceId must run before
 * pushToVac, since it sets the instance id and builds the URLs. pushToVac serializes the map,
 * hashing IP- and host-like substrings, and sends it through sendPostRequest, which takes proxy
 * settings from TelemetryConfig.
 */
package com.vmware.vsync.telemetry;

import com.vmware.vim.featurestateswitch.FeatureState;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DataItemAbstract
{
   protected String _defaultEndpoint;
   protected String _altEndpoint;
   protected String _endpointName;
   /**
    * Shared by every record: set from the properties file or the fallback in setInstanceId, then
    * reused for all URLs.
    */
   protected static String _endpointType;
   /**
    * Set only after a read that did not throw, so a failed read is tried again on the next
    * setInstanceId call.
    */
   private static boolean _propertyFileRead = false;

   protected static String COLLECTOR_ID = "multisddc.1";
   protected String DATA_TYPE = "multi_sddc_events";
   protected static String SYNC_FRAMEWORK_COMPONENT = "sync_framework_component";
   /**
    * Filled as endpoint, endpoint type, collector id and instance id: endpoint E, type T and
    * instance i1 give E/T/api/hyper/send?_c=multisddc.1&_i=i1.
    */
   protected static final String URL_INFO = "%s/%s/api/hyper/send?_c=%s&_i=%s";
   public static final String DEFAULT_ENDPOINT = "remote";
   public static final String ALT_ENDPOINT = "local";

   protected String _id;
   protected String _instanceId;
   protected Map<String, String> _payloadMap;
   public Map<String, String> _urlMap;

   private static final Log _log = LogFactory.getLog(DataItemAbstract.class);

   public static final String HVC_PROP_FILE = "/usr/lib/vmware-hvc/config/hvc.properties";
   public static final String TELEMETRY_ENDPOINT = "hvc.telemetry.endpoint";

   public DataItemAbstract(String id)
   {
      if (FeatureState.getVC_FIPS_SIDECAR()) {
         _defaultEndpoint = "http://localhost/analytics/telemetry";
      } else {
         _defaultEndpoint = "https://collector.example";
         _altEndpoint = "http://localhost/analytics/telemetry";
      }
      _urlMap = new HashMap<String, String>();
      _payloadMap = new HashMap<String, String>();
      _id = id;
      _payloadMap.put("@id", _id);
   }

   public void addToPayload(String key, String value)
   {
      _payloadMap.put(key, value);
   }

   /**
    * Copies every entry into the payload, replacing values under keys already present; the
    * subclass helpers build their columns in a map and merge them through here.
    */
   public void addToPayLoad(Map additions)
   {
      _payloadMap.putAll(additions);
   }

   public void setInstanceId(String instanceId)
   {
      try
      {
         // Read telemetry endpoint type from hvc.properties
         if (!_propertyFileRead)
         {
            _endpointType = readProperty(TELEMETRY_ENDPOINT, HVC_PROP_FILE);
            _log.info("Setting telemetry endpoint type to " + _endpointType);
            _propertyFileRead = true;
         }
      }
      catch (Exception e)
      {
         _log.error("Failed to read from hvc.properties");
      }
      // Covers a failed read, a missing key and an empty value; the fallback goes into the static
      // field, so after a successful read without the key every later record keeps it.
      if (_endpointType == null || _endpointType.equals(""))
      {
         _endpointType = "ph-stg";
         _log.warn("Telemetry endpoint in hvc.properties is not set, sending to staging endpoint");
      }
      
      _instanceId = instanceId;

      _urlMap.put(DEFAULT_ENDPOINT, String.format(URL_INFO,
            _defaultEndpoint, _endpointType, COLLECTOR_ID, _instanceId));
      if (!FeatureState.getVC_FIPS_SIDECAR()) {
         _urlMap.put(ALT_ENDPOINT, String.format(URL_INFO,
            _altEndpoint, _endpointType, COLLECTOR_ID, _instanceId));
      }
   }

   /*
    * Read string value of key from property file
    *      @param key - property key as String
    *      @param propFileLocation - property file location as String
    *      @return String - property value as string
    */
   public String readProperty(String key, String propFileLocation)
         throws Exception
   {
      File propFile = new File(propFileLocation);
      FileInputStream fileIn = null;
      String value = null;
      Properties prop = new Properties();
      try
      {
         if (propFile.exists())
         {
            fileIn = new FileInputStream(propFile);
            prop.load(fileIn);
            value = (String) prop.get(key);
         }
         else
         {
            // A missing file throws instead of returning null, so setInstanceId logs an error and
            // leaves the flag unset; an absent key returns null.
            throw new Exception("File does not exist " + propFileLocation);
         }

      }
      finally
      {
         if (fileIn != null)
         {
            fileIn.close();
         }
      }
      _log.debug("key is " + key + " value is " + value);
      return value;

   }

   /**
    * Builds a flat JSON object with every value as a quoted, JSON-escaped string after sanitizing.
    * A null value comes out as "null". Entry order follows the HashMap and is not stable between
    * runs.
    */
   public String serializePayload()
   {
      final String entryTemplate = "\"%s\":\"%s\"";
      String payload = "{";
      boolean isFirst = true;

      // Hostname matches containing any of these substrings stay readable, but only in text that
      // contains the word exception; see sanitizeValue.
      List<String> ignoreList = new ArrayList<String>();
      ignoreList.add(".java");
      ignoreList.add("exception");
      ignoreList.add("com.vmware");

      _log.info("Strings not to be hashed (ignore-list): " + ignoreList.toString());

      for (Map.Entry<String, String> entry : _payloadMap.entrySet()) {
         if (!isFirst)
         {
            payload += ",";
         }
         else
         {
            isFirst = false;
         }
         String value = sanitizeValue(entry.getValue(), ignoreList);
         if (value != null) {
            value = value.replace("\\", "\\\\").replace("\"", "\\\"");
            value = Pattern.compile("[\\x00-\\x1f]").matcher(value).replaceAll(
                  c -> String.format("\\\\u%04x", (int) c.group().charAt(0)));
         }
         payload += String.format(entryTemplate, entry.getKey(), value);
      }
      payload += "}";
      return payload;
   }

   /**
    * Returns the value with each distinct IPv4 address and dotted host-like token replaced by its
    * hash; null and empty values come back unchanged. IP addresses come from the whole text.
    * Without the word exception in any case, every dotted token counts as a host, so a version
    * such as 1.2 is hashed too.
    */
   public String sanitizeValue(String value, List<String> ignoreList)
   {
      // hash the sensitive information in the value
      // ip address
      // host addresses
      // java file names
      if (value == null || value.length() == 0)
      {
         return value;
      }

      final String IPADDRESS_PATTERN =
         "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
      final String HOSTNAME_PATTERN = "([A-Za-z0-9-]+\\.)+([A-Za-z0-9-]+)";
      final String EXCEPTION_LOWER_CASE = "exception";

      Pattern p = Pattern.compile(IPADDRESS_PATTERN);
      Matcher m = p.matcher(value);
      Set<String> matches = new HashSet<String>();

      while (m.find())
      {
         matches.add(m.group());
      }

      p = Pattern.compile(HOSTNAME_PATTERN);
      //pick the starting point of hostname pattern after exception
      if (value.toLowerCase().contains(EXCEPTION_LOWER_CASE)) {
         // split exception stack trace which is separated by "at "
         String[] strs = value.split("\\Wat ");
         for (String s: strs) {
            String strLower = s.toLowerCase();
            // match if the strLower contains EXCEPTION_LOWER_CASE "exception"
            if (strLower.contains(EXCEPTION_LOWER_CASE)) {
               // Hosts are searched from the first exception in the segment onward:
               // java.io.IOException: refused by a.b.c yields a.b.c, while the java.io prefix is
               // not collected here.
               m = p.matcher(s.substring(strLower.indexOf(EXCEPTION_LOWER_CASE)));
               // matches containing ignore-list strings like .java or com.vmware are not hashed
               while (m.find()) {
                  String match = m.group();
                  if (matchContainsIgnoreString(ignoreList, match)) {
                     _log.debug("Not hashing matches that contains substrings from ignore-list: " + match);
                  }
                  else {
                     matches.add(m.group());
                  }
               }
            }
         }
      } else {
         m = p.matcher(value);
         while (m.find())
         {
            matches.add(m.group());
         }
      }

      // hash the matches found
      for (String match: matches) {
         value = value.replace(match, hashValue(match));
      }
      return value;
   }

   private boolean matchContainsIgnoreString(List<String> ignoreList, String match) {
      for (String s: ignoreList) {
         if (match.toLowerCase().contains(s)) {
            return true;
         }
      }
      return false;
   }

   private String hashValue(String value) {
      // Uppercasing first makes host names that differ only in case hash to the same 64-character
      // hex digest.
      String hashedValue = DigestUtils.sha256Hex(value.toUpperCase());
      _log.info("Replacing " + value + " with its hashed value: " + hashedValue);
      return hashedValue;
   }


   /**
    * Runs pushToVac on a fresh single-thread executor and returns at once; shutdown lets the
    * submitted task finish and then ends that thread.
    */
   public void schedulePushToVac()
   {
      ScheduledExecutorService scheduledExecutorService = Executors
            .newSingleThreadScheduledExecutor();

      // Submit
      scheduledExecutorService.submit(new Thread()
      {
         @Override
         public void run()
         {
            pushToVac();
         }
      });

      // Executor shutting down
      scheduledExecutorService.shutdown();
   }

   public void pushToVac()
   {
      // Both ids must be non-null and non-empty; the instance id exists only after setInstanceId,
      // so a record pushed earlier is dropped with a warning.
      if ((_instanceId != null) && (_id != null) && !_instanceId.isEmpty()
            && !_id.isEmpty())
      {
         String payload = serializePayload();

         try
         {
            String vacUrl = _urlMap.get(DEFAULT_ENDPOINT);
            sendPostRequest(vacUrl, payload);
         } catch (Exception e) {
            _log.info("Unable to sent to VAC endpoint: " + DEFAULT_ENDPOINT, e);
         }
      }
      else
      {
         _log.warn("Empty id or instance id. Data not sent to VAC");
      }
   }

   public static void sendPostRequest( String requestUrl, String payload) throws Exception
   {
      OutputStreamWriter writer = null;
      HttpURLConnection connection = null;
      String proxyHost = "";
      int proxyPort = -1;

      try {
         // Outside FIPS sidecar mode the proxy file is read again on every send; an empty host
         // means a direct connection.
         if (!FeatureState.getVC_FIPS_SIDECAR()) {
            TelemetryConfig.readProxyConfig();
            proxyHost = TelemetryConfig.getProxyHost();
            proxyPort = TelemetryConfig.getProxyPort();
         }

         URL url = new URL(requestUrl);

         if (FeatureState.getVC_FIPS_SIDECAR()) {
            connection = (HttpURLConnection) url.openConnection();
         } else if (proxyHost.isEmpty()) {
            connection = (HttpURLConnection) url.openConnection();
         } else {
            // set up proxy
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            connection = (HttpURLConnection) url.openConnection(proxy);
         }
         connection.setDoInput(true);
         connection.setDoOutput(true);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Accept", "application/json");
         connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
         // The connect and the read waits are each bounded, at 2 seconds.
         connection.setConnectTimeout(2000);
         connection.setReadTimeout(2000);

         writer = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");
         writer.write(payload);
         writer.close();

         _log.info(String.format("VAC sent data %s with response code: %s",
                        payload, connection.getResponseCode()));

         if (connection.getResponseCode() != 201) {
            throw new RuntimeException("Failed : HTTP error code : " + connection.getResponseCode());
         }
      } catch (Exception e) {
         throw new RuntimeException(e.getMessage());
      } finally {
         if (writer != null) {
            writer.close();
         }
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   /**
    * Fits a stack trace on one line: both quote kinds are removed and each newline becomes '-'.
    * Message boom and trace X: bad\n\tat Y give boom X: bad-\tat Y; a null message returns the
    * filtered trace alone.
    */
   public static String filterStackTrace(String errorMessage, String stackTrace) {
      stackTrace = stackTrace.replaceAll("\"", "");
      stackTrace = stackTrace.replaceAll("'", "");
      stackTrace = stackTrace.replaceAll("\n", "-");

      if (errorMessage == null) {
         return stackTrace;
      } else {
         return errorMessage + " " + stackTrace;
      }

   }
}
