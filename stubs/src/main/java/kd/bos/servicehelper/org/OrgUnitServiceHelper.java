/*
 * Stand-in for the host platform: the organisation tree.
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return 100000L;
    }
}
