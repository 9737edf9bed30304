package com.obrarix.libs.common.util;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Replaces every key with its value in one pass, so replaced text is not searched again.
 */
public final class ReplaceUtils {
    private ReplaceUtils() {
    }

    public static String replaceEach(String[] keys, String[] values, String text) {
        return StringUtils.replaceEach(text, keys, values);
    }

    public static String replaceEach(Map<String, String> map, String text) {
        return replaceEach(map.keySet().toArray(new String[0]), map.values().toArray(new String[0]), text);
    }
}
