/*
 * Text helpers. encodeBase64 encodes the UTF-8 bytes with the basic Base64 alphabet, without line
 * breaks.
 */
package org.n52.security.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers.
 */
public class StringUtils {

    public static String encodeBase64(String pText) {
        return Base64.getEncoder().encodeToString(pText.getBytes(StandardCharsets.UTF_8));
    }
}
