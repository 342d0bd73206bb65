/*
 * Parses JSON object text into a String-to-String map using one shared Jackson ObjectMapper.
 */
package kd.taxc.common.formula.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具
 */
public class JsonUtils {

    /**
     * An ObjectMapper is thread-safe once configured, so one static instance serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JSON对象文本转Map，如{"1":"是","0":"否"}；空文本返回空Map
     */
    public static Map<String, String> strToMap(String text) {
        if (text == null || text.isEmpty()) {
            return new HashMap<>();
        }
        try {
            return MAPPER.readValue(text, new TypeReference<Map<String, String>>() { });
        } catch (IOException e) {
            // Parse failures become an unchecked IllegalArgumentException that keeps the cause, so
            // callers need no checked catch.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
