/*
 * Stand-in for the host platform: a multi-language text, read and written in the current
 * locale (zh_CN here). Two values with the same text are equal; a value prints as its text.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class OrmLocaleValue extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public static final String CURRENT_LOCALE = "zh_CN";

    public OrmLocaleValue(Map<String, String> texts) {
        super(texts);
    }

    public String getLocaleValue() {
        return get(CURRENT_LOCALE);
    }

    public void setLocaleValue(String text) {
        put(CURRENT_LOCALE, text);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OrmLocaleValue && Objects.equals(getLocaleValue(), ((OrmLocaleValue) other).getLocaleValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getLocaleValue());
    }
}
