/*
 * Telemetry record for eviction events, tagged with component EVICT; it only sets the type and
 * component, and callers add the listed columns through the inherited addToPayload methods before
 * sending.
 */
package com.vmware.vsync.telemetry;

public class EvictStatsDataItem extends DataItemAbstract
{
   public static final String DURATION_COL = "duration";
   public static final String STATUS_COL = "status";
   public static final String COMMUNITY_SIZE_COL = "community_size";
   public static final String FOREIGN_DOMAIN_ID_COL = "foreign_domain_id";
   public static final String LINK_ID_COL = "link_id";
   public static final String ERROR_MSG_COL = "error_msg";
   public static final String ADDITIONAL_INFO_COL = "additional_info";

   public enum Status {
      SUCCESS,
      FAILURE
   }
   public EvictStatsDataItem(String id)
   {
      super(id);
      _payloadMap.put("@type", DATA_TYPE);
      _payloadMap.put(SYNC_FRAMEWORK_COMPONENT, "EVICT");
   }
}
