// Stand-in for the host platform: resource texts; the default text is returned unchanged.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return text;
    }
}
