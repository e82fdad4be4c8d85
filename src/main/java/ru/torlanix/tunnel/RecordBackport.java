/*
 * Supplies hashCode and toString for record-like classes from an array of component values.
 * recordToString pairs values with semicolon-separated names: "x;y" with {1, 2} for class Point
 * gives "Point[x=1, y=2]".
 */
package ru.torlanix.tunnel;

import java.util.Arrays;

public final class RecordBackport {
    public static int recordHashCode(Class recordClass, Object[] values) {
        return Arrays.hashCode(values) * 31 + recordClass.hashCode();
    }
    public static String recordToString(Object[] values, Class recordClass, String fieldNames) {
        // An empty names string gives "Name[]"; any values beyond the number of names are not
        // printed.
        String[] split = (fieldNames.length() == 0) ? new String[0] : fieldNames.split(";");

        StringBuilder sb = new StringBuilder();
        sb.append(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]).append("=").append(values[i]);
            if (i != split.length - 1)
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
