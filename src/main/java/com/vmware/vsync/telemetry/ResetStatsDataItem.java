/*
 * Telemetry record for reset events, tagged with component RESET; callers add provider, status and
 * error columns through the base class before sending.
 */
package com.vmware.vsync.telemetry;

public class ResetStatsDataItem extends DataItemAbstract
{
   public static final String PROVIDER_NAME_COL = "provider_name";
   public static final String STATUS_COL = "status";
   public static final String ERROR_MSG_COL = "error_msg";

   public enum Status {
      SUCCESS,
      FAILURE
   }

   public ResetStatsDataItem(String id)
   {
      super(id);
      _payloadMap.put("@type", DATA_TYPE);
      _payloadMap.put(SYNC_FRAMEWORK_COMPONENT, "RESET");
   }
}
