package com.vmware.vsync.telemetry;

import java.time.Instant;

import collector.CollectorStub;

/**
 * Sends a sync item with pushToVac and a convergence item with schedulePushToVac to the collector
 * stand-in, then prints what it received. Run with -DVC_FIPS_SIDECAR=true for FIPS sidecar mode.
 */
public class TelemetryExample
{
   public static void main(String[] args) throws Exception
   {
      CollectorStub collector = new CollectorStub();
      TelemetryConfig.setProxyConfigPath("no-proxy-file");

      SyncStatsDataItem sync = new SyncStatsDataItem("sync-1");
      Instant begin = Instant.now();
      sync.addToPayload(3, 1, 4, begin, begin.plusMillis(1500), 2, 0, 2);
      sync.addToPayload(SyncStatsDataItem.PROVIDER_NAME_COL, "vc1.corp.local");
      sync.addToPayload(SyncStatsDataItem.ERROR_MSG_COL, "timeout talking to 10.20.30.40");
      sync._defaultEndpoint = collector.getUrl();
      sync.setInstanceId("instance-42");
      sync.pushToVac();

      ConvergenceStatsDataItem conv = new ConvergenceStatsDataItem("conv-1");
      conv.addToPayload(800, true, "provider1", "", 3, "full");
      conv._defaultEndpoint = collector.getUrl();
      conv.setInstanceId("instance-42");
      conv.schedulePushToVac();

      for (int i = 0; i < 2; i++) {
         String[] request = collector.next();
         System.out.println(request == null ? "no request received"
               : "received " + request[0] + "\n  " + request[1]);
      }
      collector.stop();
   }
}
