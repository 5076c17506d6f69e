// Stand-in for the ElbeLor SDK (no registry serves it): string checks.
package com.elbelor.sdk.util;

public class StringUtils {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
