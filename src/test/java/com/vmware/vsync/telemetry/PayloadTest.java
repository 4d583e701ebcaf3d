package com.vmware.vsync.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PayloadTest
{
   static void assertColumn(String json, String key, String value)
   {
      assertTrue(json.contains("\"" + key + "\":\"" + value + "\""), key + "=" + value + " in " + json);
   }

   @Test
   public void syncRunGivesCountsAndDuration()
   {
      SyncStatsDataItem item = new SyncStatsDataItem("sync-1");
      Instant begin = Instant.parse("2026-01-01T10:00:00.000Z");
      item.addToPayload(1, 2, 3, begin, Instant.parse("2026-01-01T10:00:02.500Z"), 4, 5, 6);
      String json = item.serializePayload();
      assertColumn(json, SyncStatsDataItem.UPLOAD_CHANGES_APPLIED_COL, "1");
      assertColumn(json, SyncStatsDataItem.UPLOAD_CHANGES_FAILED_COL, "2");
      assertColumn(json, SyncStatsDataItem.UPLOAD_CHANGES_TOTAL_COL, "3");
      assertColumn(json, SyncStatsDataItem.DOWNLOAD_CHANGES_APPLIED_COL, "4");
      assertColumn(json, SyncStatsDataItem.DOWNLOAD_CHANGES_FAILED_COL, "5");
      assertColumn(json, SyncStatsDataItem.DOWNLOAD_CHANGES_TOTAL_COL, "6");
      assertColumn(json, SyncStatsDataItem.DURATION_COL, "2500");
      assertColumn(json, DataItemAbstract.SYNC_FRAMEWORK_COMPONENT, "SYNC");
   }

   @Test
   public void syncRetriesGiveCountAndStatus()
   {
      SyncRetriesDataItem item = new SyncRetriesDataItem("retries-1");
      item.addToPayload(SyncRetriesDataItem.Status.FAILURE, 7);
      String json = item.serializePayload();
      assertColumn(json, SyncRetriesDataItem.RETRIES_COL, "7");
      assertColumn(json, SyncRetriesDataItem.STATUS_COL, "FAILURE");
   }

   @Test
   public void convergenceGivesStatusAndType()
   {
      ConvergenceStatsDataItem converged = new ConvergenceStatsDataItem("conv-1");
      converged.addToPayload(800, true, "provider1", "", 3, "full");
      String json = converged.serializePayload();
      assertColumn(json, ConvergenceStatsDataItem.STATUS_COL, "SUCCESS");
      assertColumn(json, ConvergenceStatsDataItem.ADDITIONAL_INFO, "convergenceType=full");
      assertColumn(json, ConvergenceStatsDataItem.DURATION_COL, "800");
      assertColumn(json, ConvergenceStatsDataItem.COMMUNITY_SIZE, "3");
      assertColumn(json, DataItemAbstract.SYNC_FRAMEWORK_COMPONENT, "CONV");

      ConvergenceStatsDataItem failed = new ConvergenceStatsDataItem("conv-2");
      failed.addToPayload(800, false, "provider1", "lost", 3, "partial");
      assertColumn(failed.serializePayload(), ConvergenceStatsDataItem.STATUS_COL, "FAILURE");
   }

   @Test
   public void pmmRunGivesCountsStatusAndDuration()
   {
      PmmStatsDataItem item = new PmmStatsDataItem("pmm-1");
      item.addToPayload(1, 2, 3, PmmStatsDataItem.Status.FAILURE, "disk full", "none", 900);
      String json = item.serializePayload();
      assertColumn(json, PmmStatsDataItem.OP_ADD_COL, "1");
      assertColumn(json, PmmStatsDataItem.OP_UPDATE_COL, "2");
      assertColumn(json, PmmStatsDataItem.OP_DELETE_COL, "3");
      assertColumn(json, PmmStatsDataItem.STATUS_COL, "FAILURE");
      assertColumn(json, PmmStatsDataItem.ERROR_MSG_COL, "disk full");
      assertColumn(json, PmmStatsDataItem.DURATION_COL, "900");
      assertColumn(json, DataItemAbstract.SYNC_FRAMEWORK_COMPONENT, "PMM");
   }

   @Test
   public void failedMetadataOperationGivesOperationErrorAndProvider()
   {
      MetadataStatsDataItem item = new MetadataStatsDataItem("meta-1");
      item.addToPayload("provider1", "update", "denied");
      String json = item.serializePayload();
      assertColumn(json, MetadataStatsDataItem.FAILED_OPERATION, "update");
      assertColumn(json, MetadataStatsDataItem.ERROR_MSG_COL, "denied");
      assertColumn(json, MetadataStatsDataItem.PROVIDER_NAME_COL, "provider1");
      assertColumn(json, DataItemAbstract.SYNC_FRAMEWORK_COMPONENT, "METADATA");
   }

   @Test
   public void eventItemsCarryTypeIdComponentAndColumns()
   {
      DataItemAbstract auth = new AuthDataItem("auth-1");
      auth.addToPayload(AuthDataItem.AUTH_COMPONENT_COL, AuthDataItem.AuthComponent.ATBET.toString());
      DataItemAbstract link = new LinkStatsDataItem("link-1");
      link.addToPayload(LinkStatsDataItem.LINK_TYPE_COL, "pair");
      DataItemAbstract evict = new EvictStatsDataItem("evict-1");
      evict.addToPayload(EvictStatsDataItem.COMMUNITY_SIZE_COL, "4");
      DataItemAbstract reset = new ResetStatsDataItem("reset-1");
      reset.addToPayload(ResetStatsDataItem.STATUS_COL, ResetStatsDataItem.Status.SUCCESS.toString());

      Object[][] cases = {
         { auth, "auth-1", "AUTH", AuthDataItem.AUTH_COMPONENT_COL, "ATBET" },
         { link, "link-1", "LINK", LinkStatsDataItem.LINK_TYPE_COL, "pair" },
         { evict, "evict-1", "EVICT", EvictStatsDataItem.COMMUNITY_SIZE_COL, "4" },
         { reset, "reset-1", "RESET", ResetStatsDataItem.STATUS_COL, "SUCCESS" } };
      for (Object[] c : cases) {
         String json = ((DataItemAbstract) c[0]).serializePayload();
         assertColumn(json, "@type", "multi_sddc_events");
         assertColumn(json, "@id", (String) c[1]);
         assertColumn(json, DataItemAbstract.SYNC_FRAMEWORK_COMPONENT, (String) c[2]);
         assertColumn(json, (String) c[3], (String) c[4]);
      }
   }

   @Test
   public void readPropertyGivesValueNullOrThrows(@TempDir Path dir) throws Exception
   {
      Path file = dir.resolve("hvc.properties");
      Files.writeString(file, "hvc.telemetry.endpoint=ph-prd\n");
      DataItemAbstract item = new ResetStatsDataItem("reset-1");
      assertEquals("ph-prd", item.readProperty(DataItemAbstract.TELEMETRY_ENDPOINT, file.toString()));
      assertNull(item.readProperty("missing.key", file.toString()));
      assertThrows(Exception.class,
            () -> item.readProperty(DataItemAbstract.TELEMETRY_ENDPOINT, dir.resolve("none").toString()));
   }

   @Test
   public void serializeHashesAddressesAndHostNames()
   {
      DataItemAbstract item = new ResetStatsDataItem("reset-1");
      item.addToPayload("ip", "10.1.2.3");
      item.addToPayload("host", "vc1.Corp.local");
      item.addToPayload("none", null);
      item.addToPayload("error", "C:\\db \"x\"\tat\r");
      String json = item.serializePayload();
      assertColumn(json, "ip", DigestUtils.sha256Hex("10.1.2.3"));
      assertColumn(json, "host", DigestUtils.sha256Hex("VC1.CORP.LOCAL"));
      assertColumn(json, "none", "null");
      assertColumn(json, "error", "C:\\\\db \\\"x\\\"\\u0009at\\u000d");
   }

   @Test
   public void serializeKeepsCodeNamesClearInExceptionText()
   {
      DataItemAbstract item = new ResetStatsDataItem("reset-1");
      String trace = "Exception from com.vmware.vsync.Sync wraps java.io.IOException on db1.corp.local in Sync.java";
      item.addToPayload(ResetStatsDataItem.ERROR_MSG_COL, trace);
      assertColumn(item.serializePayload(), ResetStatsDataItem.ERROR_MSG_COL,
            trace.replace("db1.corp.local", DigestUtils.sha256Hex("DB1.CORP.LOCAL")));
   }

   @Test
   public void filterStackTraceFoldsTraceBehindMessage()
   {
      String trace = "java.lang.Error: \"bad\" 'x'\n\tat Sync.run";
      assertEquals("boom java.lang.Error: bad x-\tat Sync.run", DataItemAbstract.filterStackTrace("boom", trace));
      assertEquals("java.lang.Error: bad x-\tat Sync.run", DataItemAbstract.filterStackTrace(null, trace));
   }
}
