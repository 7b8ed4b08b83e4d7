/*
 * Tests two possibly-null strings for equality; two nulls count as equal.
 */
package util;

import java.util.Objects;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean equalsNullable(String a, String b) {
        return Objects.equals(a, b);
    }
}
