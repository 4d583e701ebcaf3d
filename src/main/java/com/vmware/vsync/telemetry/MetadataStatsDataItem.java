/*
 * Telemetry record for failed metadata operations, tagged with component METADATA.
 */
package com.vmware.vsync.telemetry;

import java.util.HashMap;
import java.util.Map;

public class MetadataStatsDataItem extends DataItemAbstract
{
   public static final String FAILED_OPERATION = "failed_operation";
   public static final String PROVIDER_NAME_COL = "provider_name";
   public static final String ERROR_MSG_COL = "error_msg";

   public MetadataStatsDataItem(String id)
   {
      super(id);
      _payloadMap.put("@type", DATA_TYPE);
      _payloadMap.put(SYNC_FRAMEWORK_COMPONENT, "METADATA");
   }

   /**
    * Merges the three values under their column keys, replacing earlier ones; a null argument is
    * stored as null and later serialized as the text "null".
    */
   public void addToPayload(String providerName, String op, String error)
   {
      Map<String, String> payloadMap = new HashMap<String,String>();
      payloadMap.put(FAILED_OPERATION, op);
      payloadMap.put(ERROR_MSG_COL, error);
      payloadMap.put(PROVIDER_NAME_COL, providerName);
      addToPayLoad(payloadMap);
   }
}
