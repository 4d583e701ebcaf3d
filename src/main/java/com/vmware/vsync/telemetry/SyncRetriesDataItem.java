/*
 * Telemetry record for sync retry counts, tagged with component SYNC, the same tag the sync
 * statistics record uses.
 */
package com.vmware.vsync.telemetry;

import java.util.HashMap;
import java.util.Map;

public class SyncRetriesDataItem extends DataItemAbstract
{
   public static final String RETRIES_COL = "retries_count";
   public static final String PROVIDER_NAME_COL = "provider_name";
   public static final String STATUS_COL = "status";

   public enum Status {
      SUCCESS,
      FAILURE
   }

   public SyncRetriesDataItem(String id)
   {
      super(id);
      _payloadMap.put("@type", DATA_TYPE);
      _payloadMap.put(SYNC_FRAMEWORK_COMPONENT, "SYNC");
   }

   /**
    * Stores the retry count as a decimal string and the status name; status must not be null
    * because toString is called on it.
    */
   public void addToPayload(Status status, int retries)
   {
      Map<String, String> payloadMap = new HashMap<String,String>();
      payloadMap.put(RETRIES_COL, String.valueOf(retries));
      payloadMap.put(STATUS_COL, status.toString());
      addToPayLoad(payloadMap);
   }


}
