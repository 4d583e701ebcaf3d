/*
 * Stand-in for the host product's feature switch, which no registry serves; not the real class.
 * FIPS sidecar mode follows the JVM system property VC_FIPS_SIDECAR, false when unset.
 */
package com.vmware.vim.featurestateswitch;

public class FeatureState
{
   public static boolean getVC_FIPS_SIDECAR()
   {
      return Boolean.getBoolean("VC_FIPS_SIDECAR");
   }
}
