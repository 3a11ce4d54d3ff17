/*
 * Holds the string-array resource identifier that StarClickListener reads for its rating messages.
 */
package app.logging;

public final class ArrayRes {
    public static final int rate_note = 0x7f030000;
}
