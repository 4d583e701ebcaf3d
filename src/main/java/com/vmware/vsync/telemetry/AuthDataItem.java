/*
 * Telemetry record for authentication events: the constructor tags the inherited payload with the
 * event type and component AUTH, and callers fill the named columns before sending through the
 * base class.
 */
package com.vmware.vsync.telemetry;

public class AuthDataItem extends DataItemAbstract
{
   public static final String FOREIGN_DOMAIN_ID_COL = "foreign_domain_id";
   public static final String RETRIES_COL = "retries_count";
   public static final String STATUS_COL = "status";
   public static final String ERROR_MSG_COL = "error_msg";
   public static final String AUTH_COMPONENT_COL = "auth_component";

   public enum AuthComponent {
      ATBET,
      EXCHANGE_SAML_FOR_JWT
   }

   public enum Status {
      SUCCESS,
      FAILURE
   }

   public AuthDataItem(String id)
   {
      super(id);
      _payloadMap.put("@type", DATA_TYPE);
      _payloadMap.put(SYNC_FRAMEWORK_COMPONENT, "AUTH");
   }
}
