// Stand-in for the host platform: a multi-language text (locale code -> text).
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString {

    private final Map<String, String> texts;

    private LocaleString(Map<String, String> texts) {
        this.texts = texts;
    }

    public static LocaleString fromMap(Map<String, String> texts) {
        return new LocaleString(texts);
    }

    /** 简体中文文本，没有时取第一个 */
    public String getLocaleValue() {
        String text = texts.get("zh_CN");
        return text != null || texts.isEmpty() ? text : texts.values().iterator().next();
    }
}
