/*
 * Joins any values through StringBuilder.append, so null parts appear as "null" and no arguments
 * give an empty string.
 */
package common.util.text.format;

public class StringFormatter {
    /** The arguments' strings, joined with nothing between them. */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
