/*
 * Stand-in for the host platform's licence service. It grants no licence: every licence group
 * has none free, whatever is asked.
 */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static int getFreeLicenseCount(long licenseGroupId) {
        return 0;
    }
}
