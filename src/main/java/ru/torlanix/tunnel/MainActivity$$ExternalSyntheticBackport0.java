package ru.torlanix.tunnel;

import java.util.Arrays;

public final class MainActivity$$ExternalSyntheticBackport0 {
    /**
     * Combines the array hash times 31 with the class hash.
     */
    public static int m(Class field0, Object[] field1) {
        return Arrays.hashCode(field1) * 31 + field0.hashCode();
    }
    /**
     * Produces "Name[a=1, b=2]". Names are split on ';', an empty string means no fields, and the
     * array needs at least as many entries as there are names.
     */
    public static String m(Object[] array, Class clazz, String fieldNames) {
        String[] split = (fieldNames.length() == 0) ? new String[0] : fieldNames.split(";");

        StringBuilder sb = new StringBuilder();
        sb.append(clazz.getSimpleName()).append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]).append("=").append(array[i]);
            if (i != split.length - 1)
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
