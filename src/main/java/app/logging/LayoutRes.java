/*
 * Fixed int ids for two layouts, usable wherever a layout resource id is expected.
 */
package app.logging;

/**
 * Layout resource ids, kept by res/values/public.xml.
 */
public final class LayoutRes {
    public static final int go_google_play = 0x7f0c0000;
    public static final int rate_view = 0x7f0c0001;
}
