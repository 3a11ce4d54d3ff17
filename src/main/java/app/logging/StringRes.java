/*
 * Lists string resource identifiers as int constants. In the shown code only SubmitClickListener
 * reads one, review_sent, for its toast. The values are fixed literals and have to equal the
 * identifiers the build assigns to the same names, or another string is shown.
 */
package app.logging;

public final class StringRes {
    /**
     * Descriptions and labels prefixed abc_ for the action bar, action mode and activity chooser.
     */
    public static final int abc_action_bar_home_description = 0x7f0f000b;
    public static final int abc_action_bar_up_description = 0x7f0f000c;
    public static final int abc_action_menu_overflow_description = 0x7f0f000d;
    public static final int abc_action_mode_done = 0x7f0f000e;
    public static final int abc_activity_chooser_view_see_all = 0x7f0f000f;
    public static final int abc_activitychooserview_choose_application = 0x7f0f0010;
    /**
     * Capitalized on and off labels.
     */
    public static final int abc_capital_off = 0x7f0f0011;
    public static final int abc_capital_on = 0x7f0f0012;
    /**
     * Font family names for each text style.
     */
    public static final int abc_font_family_body_1_material = 0x7f0f0013;
    public static final int abc_font_family_body_2_material = 0x7f0f0014;
    public static final int abc_font_family_button_material = 0x7f0f0015;
    public static final int abc_font_family_caption_material = 0x7f0f0016;
    public static final int abc_font_family_display_1_material = 0x7f0f0017;
    public static final int abc_font_family_display_2_material = 0x7f0f0018;
    public static final int abc_font_family_display_3_material = 0x7f0f0019;
    public static final int abc_font_family_display_4_material = 0x7f0f001a;
    public static final int abc_font_family_headline_material = 0x7f0f001b;
    public static final int abc_font_family_menu_material = 0x7f0f001c;
    public static final int abc_font_family_subhead_material = 0x7f0f001d;
    public static final int abc_font_family_title_material = 0x7f0f001e;
    /**
     * Labels for keyboard shortcut modifiers and keys.
     */
    public static final int abc_menu_alt_shortcut_label = 0x7f0f001f;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f0f0020;
    public static final int abc_menu_delete_shortcut_label = 0x7f0f0021;
    public static final int abc_menu_enter_shortcut_label = 0x7f0f0022;
    public static final int abc_menu_function_shortcut_label = 0x7f0f0023;
    public static final int abc_menu_meta_shortcut_label = 0x7f0f0024;
    public static final int abc_menu_shift_shortcut_label = 0x7f0f0025;
    public static final int abc_menu_space_shortcut_label = 0x7f0f0026;
    public static final int abc_menu_sym_shortcut_label = 0x7f0f0027;
    public static final int abc_prepend_shortcut_label = 0x7f0f0028;
    /**
     * Search hint and search view descriptions.
     */
    public static final int abc_search_hint = 0x7f0f0029;
    public static final int abc_searchview_description_clear = 0x7f0f002a;
    public static final int abc_searchview_description_query = 0x7f0f002b;
    public static final int abc_searchview_description_search = 0x7f0f002c;
    public static final int abc_searchview_description_submit = 0x7f0f002d;
    public static final int abc_searchview_description_voice = 0x7f0f002e;
    /**
     * Share labels and the toolbar collapse description.
     */
    public static final int abc_shareactionprovider_share_with = 0x7f0f002f;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0f0030;
    public static final int abc_toolbar_collapse_description = 0x7f0f0031;
    /**
     * Confirmation label.
     */
    public static final int ok = 0x7f0f003c;
    /**
     * Texts for the rating prompt.
     */
    public static final int rate_app = 0x7f0f0044;
    public static final int rate_google_play = 0x7f0f0045;
    public static final int rate_now = 0x7f0f0046;
    /**
     * Shown as a long toast after submitting a rating of 3 or below.
     */
    public static final int review_sent = 0x7f0f0048;
    public static final int search_menu_title = 0x7f0f0049;
    /**
     * Sign-in messages and dialog title.
     */
    public static final int sign_in_canceled_message_format = 0x7f0f004c;
    public static final int sign_in_failure_dialog_title = 0x7f0f004d;
    public static final int sign_in_failure_message_format = 0x7f0f004e;
    public static final int sign_in_or = 0x7f0f004f;
    public static final int sign_in_succeeded_message_format = 0x7f0f0050;
    /**
     * Notification overflow text.
     */
    public static final int status_bar_notification_info_overflow = 0x7f0f0051;
    /**
     * Submit label and the prompt asking for feedback.
     */
    public static final int submit = 0x7f0f0052;
    public static final int tell_us = 0x7f0f0053;
    public static final int title_activity_sign_in = 0x7f0f0054;
}
