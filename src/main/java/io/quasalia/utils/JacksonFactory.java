/*
 * Hands out one shared ObjectMapper, reconfigured on every call to ignore JSON fields that the
 * target class does not declare.
 */
package io.quasalia.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonFactory {
    private static ObjectMapper instance = new ObjectMapper();
    private JacksonFactory() {}
    public static ObjectMapper getMapper(){
        instance.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return instance;
    }
}
