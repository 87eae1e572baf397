/*
 * Loads the settings file once, when the class initializes. Each switch is then answered from the
 * system property, then the file, then a built-in default.
 */
package kd.occ.ocbase.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * 系统参数工具类
 *
 * Settings come from occba-settings.properties on the classpath; a JVM system property of the
 * same key overrides the file.
 */
public class SysParamsUtil {
    private static final String SETTINGS = "/occba-settings.properties";

    /**
     * Loaded during class initialization, so an IOException becomes an UncheckedIOException and
     * class initialization fails.
     */
    private static final Properties PROPERTIES = loadSettings();

    /**
     * 是否允许订单账户余额为负数，默认否
     */
    public static boolean isAllowOrderNegative() {
        String key = "allowOrderNegative";
        // Only "true" in any case, after trimming, enables the switch; any other text gives false.
        return Boolean.parseBoolean(System.getProperty(key, PROPERTIES.getProperty(key, "false")).trim());
    }

    private static Properties loadSettings() {
        Properties properties = new Properties();
        try (InputStream in = SysParamsUtil.class.getResourceAsStream(SETTINGS)) {
            // A missing file leaves the properties empty, so every switch falls back to its
            // default.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
