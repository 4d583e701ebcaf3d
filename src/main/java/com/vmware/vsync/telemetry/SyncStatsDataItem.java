/*
 * Telemetry record for one sync session, tagged with component SYNC; its helper converts upload
 * and download change counts plus the session's elapsed time into string columns and merges them
 * into the inherited payload.
 */
package com.vmware.vsync.telemetry;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class SyncStatsDataItem extends DataItemAbstract
{
   public static final String DURATION_COL = "duration";
   public static final String UPLOAD_CHANGES_APPLIED_COL = "upload_changes_applied";
   public static final String UPLOAD_CHANGES_FAILED_COL = "upload_changes_failed";
   public static final String UPLOAD_CHANGES_TOTAL_COL = "upload_changes_total";
   public static final String DOWNLOAD_CHANGES_APPLIED_COL = "download_changes_applied";
   public static final String DOWNLOAD_CHANGES_FAILED_COL = "download_changes_failed";
   public static final String DOWNLOAD_CHANGES_TOTAL_COL = "download_changes_total";
   public static final String PROVIDER_NAME_COL = "provider_name";
   public static final String SESSION_ID_COL = "session_id";
   public static final String FOREIGN_DOMAIN_ID_COL = "foreign_domain_id";
   public static final String STATUS_COL = "status";
   public static final String ERROR_MSG_COL = "error_msg";

   public SyncStatsDataItem(String id)
   {
      super(id);
      _payloadMap.put("@type", DATA_TYPE);
      _payloadMap.put(SYNC_FRAMEWORK_COMPONENT, "SYNC");
   }

   /**
    * Only these seven columns are set here; provider, session, domain, status and error columns
    * are left to the generic addToPayload. Keys already present are overwritten.
    */
   public void addToPayload(int uploadChangesApplied,
         int uploadChangesFailed,
         int uploadChangesTotal,
         Instant beginTime,
         Instant endTime,
         int downloadChangesApplied,
         int downloadChangesFailed,
         int downloadChangesTotal)
   {
      Map<String,String> payloadMap = new HashMap<String,String>();
      payloadMap.put(UPLOAD_CHANGES_APPLIED_COL, String.valueOf(uploadChangesApplied));
      payloadMap.put(UPLOAD_CHANGES_FAILED_COL, String.valueOf(uploadChangesFailed));
      payloadMap.put(UPLOAD_CHANGES_TOTAL_COL, String.valueOf(uploadChangesTotal));
      // Duration is endTime minus beginTime in milliseconds: an end 1.25 seconds after the begin
      // gives "1250". An end before the begin gives a negative number, and a null Instant makes
      // Duration.between throw.
      payloadMap.put(DURATION_COL, String.valueOf(Duration.between(beginTime, endTime).toMillis()));
      payloadMap.put(DOWNLOAD_CHANGES_APPLIED_COL, String.valueOf(downloadChangesApplied));
      payloadMap.put(DOWNLOAD_CHANGES_FAILED_COL, String.valueOf(downloadChangesFailed));
      payloadMap.put(DOWNLOAD_CHANGES_TOTAL_COL, String.valueOf(downloadChangesTotal));
      addToPayLoad(payloadMap);
   }
}
