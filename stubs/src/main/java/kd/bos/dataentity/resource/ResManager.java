/*
 * Stand-in for the host platform: resource texts. The text given is the text shown.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
