/*
 * Lists view identifiers as int constants used with findViewById. The rating code looks up
 * starLayout, submitText, titleText and noteEdit in the rate layout, and smile and rateIt in the
 * follow-up layout. The values are fixed literals and must match the identifiers the build assigns
 * to the same names. Entries are not kept in strict value order, as noteEdit, starLayout and
 * titleText show.
 */
package app.logging;

public final class IdRes {
    /**
     * Action bar, action mode and action menu parts.
     */
    public static final int action_bar = 0x7f090006;
    public static final int action_bar_activity_content = 0x7f090007;
    public static final int action_bar_container = 0x7f090008;
    public static final int action_bar_root = 0x7f090009;
    public static final int action_bar_spinner = 0x7f09000a;
    public static final int action_bar_subtitle = 0x7f09000b;
    public static final int action_bar_title = 0x7f09000c;
    public static final int action_container = 0x7f09000d;
    public static final int action_context_bar = 0x7f09000e;
    public static final int action_divider = 0x7f09000f;
    public static final int action_image = 0x7f090010;
    public static final int action_menu_divider = 0x7f090011;
    public static final int action_menu_presenter = 0x7f090012;
    public static final int action_mode_bar = 0x7f090013;
    public static final int action_mode_bar_stub = 0x7f090014;
    public static final int action_mode_close_button = 0x7f090015;
    public static final int action_text = 0x7f090018;
    public static final int actions = 0x7f09001a;
    public static final int activity_chooser_view_content = 0x7f09001b;
    public static final int add = 0x7f09001c;
    /**
     * Alert dialog parts: title, button, content and custom panels.
     */
    public static final int alertTitle = 0x7f09001d;
    public static final int async = 0x7f090026;
    public static final int blocking = 0x7f090029;
    public static final int bottom = 0x7f09002a;
    public static final int buttonPanel = 0x7f09002d;
    public static final int checkbox = 0x7f090031;
    public static final int chronometer = 0x7f090032;
    public static final int content = 0x7f090037;
    public static final int contentPanel = 0x7f090038;
    public static final int custom = 0x7f09003b;
    public static final int customPanel = 0x7f09003c;
    public static final int decor_content_parent = 0x7f09003d;
    public static final int default_activity_button = 0x7f09003e;
    /**
     * Search query field and the entries for expanding activity lists and menus.
     */
    public static final int edit_query = 0x7f090045;
    public static final int end = 0x7f090046;
    public static final int expand_activities_button = 0x7f09004a;
    public static final int expanded_menu = 0x7f09004b;
    public static final int forever = 0x7f090051;
    public static final int group_divider = 0x7f090053;
    public static final int home = 0x7f090055;
    public static final int icon = 0x7f090059;
    public static final int icon_group = 0x7f09005a;
    public static final int image = 0x7f09005c;
    public static final int info = 0x7f090063;
    public static final int italic = 0x7f090064;
    public static final int large = 0x7f090067;
    public static final int left = 0x7f090069;
    public static final int line1 = 0x7f09006a;
    public static final int line3 = 0x7f09006b;
    public static final int listMode = 0x7f09006e;
    public static final int list_item = 0x7f09006f;
    public static final int message = 0x7f090072;
    public static final int multiply = 0x7f090077;
    public static final int none = 0x7f09007a;
    /**
     * Note field of the rating dialog; StarClickListener hides it for levels above 3 and shows it
     * otherwise.
     */
    public static final int noteEdit = 0x7f09007d;
    public static final int normal = 0x7f09007b;
    /**
     * Notification layout columns and background.
     */
    public static final int notification_background = 0x7f09007e;
    public static final int notification_main_column = 0x7f09007f;
    public static final int notification_main_column_container = 0x7f090080;
    public static final int parentPanel = 0x7f090084;
    public static final int progress_circular = 0x7f09008c;
    public static final int progress_horizontal = 0x7f09008d;
    public static final int radio = 0x7f090093;
    /**
     * Clickable view in the follow-up dialog that receives a RateItClickListener.
     */
    public static final int rateIt = 0x7f090094;
    public static final int right = 0x7f090095;
    public static final int right_icon = 0x7f090096;
    public static final int right_side = 0x7f090097;
    public static final int screen = 0x7f0900a6;
    public static final int scrollIndicatorDown = 0x7f0900a8;
    public static final int scrollIndicatorUp = 0x7f0900a9;
    public static final int scrollView = 0x7f0900aa;
    /**
     * Search bar parts: badge, buttons, edit frame, icon, plate and text.
     */
    public static final int search_badge = 0x7f0900ac;
    public static final int search_bar = 0x7f0900ad;
    public static final int search_button = 0x7f0900ae;
    public static final int search_close_btn = 0x7f0900af;
    public static final int search_edit_frame = 0x7f0900b0;
    public static final int search_go_btn = 0x7f0900b1;
    public static final int search_mag_icon = 0x7f0900b2;
    public static final int search_plate = 0x7f0900b3;
    public static final int search_src_text = 0x7f0900b4;
    public static final int search_voice_btn = 0x7f0900b5;
    public static final int select_dialog_listview = 0x7f0900b6;
    public static final int shortcut = 0x7f0900ba;
    public static final int small = 0x7f0900be;
    /**
     * ImageView in the follow-up dialog that shows rate_mood.
     */
    public static final int smile = 0x7f0900c0;
    public static final int spacer = 0x7f0900c5;
    public static final int split_action_bar = 0x7f0900c6;
    public static final int src_atop = 0x7f0900c7;
    public static final int src_in = 0x7f0900c8;
    public static final int src_over = 0x7f0900c9;
    public static final int start = 0x7f0900cb;
    /**
     * Container whose children are the star ImageViews; each child's index becomes its tag and the
     * rating level.
     */
    public static final int starLayout = 0x7f0900ca;
    public static final int submenuarrow = 0x7f0900cd;
    /**
     * Clickable text that submits the rating through SubmitClickListener.
     */
    public static final int submitText = 0x7f0900ce;
    public static final int submit_area = 0x7f0900cf;
    public static final int tabMode = 0x7f0900d6;
    /**
     * Identifiers used as view tag keys.
     */
    public static final int tag_transition_group = 0x7f0900d8;
    public static final int tag_unhandled_key_event_manager = 0x7f0900d9;
    public static final int tag_unhandled_key_listeners = 0x7f0900da;
    public static final int text = 0x7f0900db;
    public static final int text2 = 0x7f0900dc;
    public static final int textSpacerNoButtons = 0x7f0900dd;
    public static final int textSpacerNoTitle = 0x7f0900de;
    /**
     * Text view whose content StarClickListener sets to the rate_note entry for the chosen level.
     */
    public static final int titleText = 0x7f0900e9;
    public static final int textView = 0x7f0900e0;
    public static final int time = 0x7f0900e6;
    public static final int title = 0x7f0900e7;
    public static final int titleDividerNoCustom = 0x7f0900e8;
    public static final int title_template = 0x7f0900ea;
    public static final int top = 0x7f0900ec;
    public static final int topPanel = 0x7f0900ed;
    public static final int uniform = 0x7f0900f4;
    public static final int up = 0x7f0900f6;
    public static final int wrap_content = 0x7f090105;
}
