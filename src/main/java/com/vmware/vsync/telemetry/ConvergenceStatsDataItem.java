/*
 * Telemetry record for convergence runs, tagged with component CONV; its helper turns one run's
 * outcome into string columns and merges them into the inherited payload.
 */
package com.vmware.vsync.telemetry;

import java.util.HashMap;
import java.util.Map;

public class ConvergenceStatsDataItem extends DataItemAbstract
{
   public static final String DURATION_COL = "duration";
   public static final String PROVIDER_NAME_COL = "provider_name";
   public static final String STATUS_COL = "status";
   public static final String ERROR_MSG = "error_msg";
   public static final String COMMUNITY_SIZE = "community_size";
   public static final String ADDITIONAL_INFO = "additional_info";

   public enum Status {
      SUCCESS,
      FAILURE
   }


   public ConvergenceStatsDataItem(String id)
   {
      super(id);
      _payloadMap.put("@type", DATA_TYPE);
      _payloadMap.put(SYNC_FRAMEWORK_COMPONENT, "CONV");
   }

   /**
    * isConverged picks SUCCESS or FAILURE, and convergenceType is stored as convergenceType=X.
    * Keys already in the payload are overwritten, and a null providerName or errMsg later
    * serializes as "null".
    */
   public void addToPayload(long duration, boolean isConverged, String providerName, String errMsg, int communitySize, String convergenceType)
   {
      Map<String, String> payloadMap = new HashMap<String,String>();
      payloadMap.put(DURATION_COL, String.valueOf(duration));
      payloadMap.put(PROVIDER_NAME_COL, providerName);
      payloadMap.put(STATUS_COL, isConverged?Status.SUCCESS.toString():Status.FAILURE.toString());
      payloadMap.put(ERROR_MSG, errMsg);
      payloadMap.put(COMMUNITY_SIZE, String.valueOf(communitySize));
      payloadMap.put(ADDITIONAL_INFO, "convergenceType=" + convergenceType);
      addToPayLoad(payloadMap);
   }
}
