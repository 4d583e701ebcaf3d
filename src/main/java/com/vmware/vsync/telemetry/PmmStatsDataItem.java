/*
 * Telemetry record for one PMM run, tagged with component PMM; a single helper converts the run's
 * counts, status and timing into string columns and merges them into the inherited payload before
 * it is pushed.
 */
package com.vmware.vsync.telemetry;

import java.util.HashMap;
import java.util.Map;

public class PmmStatsDataItem extends DataItemAbstract
{
   public static final String OP_ADD_COL = "pmm_items_added";
   public static final String OP_UPDATE_COL = "pmm_items_updated";
   public static final String OP_DELETE_COL = "pmm_items_deleted";
   public static final String STATUS_COL = "status";
   public static final String ERROR_MSG_COL = "error_msg";
   public static final String ADDITIONAL_INFO_COL = "additional_info";
   public static final String PROVIDER_NAME_COL = "provider_name";
   public static final String DURATION_COL = "duration";
   public static final String SESSION_ID_COL = "session_id";

   public enum Status {
      SUCCESS,
      FAILURE
   }

   public PmmStatsDataItem(String id)
   {
      super(id);
      _payloadMap.put("@type", DATA_TYPE);
      _payloadMap.put(SYNC_FRAMEWORK_COMPONENT, "PMM");
   }

   /**
    * All seven values are written as strings, overwriting earlier values for the same keys;
    * pmmStatusInfo goes to the error_msg column whatever the status. pmmStatus must not be null,
    * since toString is called on it, while null strings are kept and serialize as "null".
    */
   public void addToPayload(int addItemCount,
         int updateItemCount,
         int deleteItemCount,
         Status pmmStatus,
         String pmmStatusInfo,
         String additionalInfo,
         long pmmDuration)
   {
      Map<String, String> payloadMap = new HashMap<String,String>();
      payloadMap.put(STATUS_COL, pmmStatus.toString());
      payloadMap.put(ERROR_MSG_COL, pmmStatusInfo);
      payloadMap.put(DURATION_COL, String.valueOf(pmmDuration));
      payloadMap.put(OP_ADD_COL, String.valueOf(addItemCount));
      payloadMap.put(OP_UPDATE_COL, String.valueOf(updateItemCount));
      payloadMap.put(OP_DELETE_COL, String.valueOf(deleteItemCount));
      payloadMap.put(ADDITIONAL_INFO_COL, additionalInfo);
      addToPayLoad(payloadMap);
   }
}
