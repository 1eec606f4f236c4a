/*
 * Names int identifiers as public static final fields. The values from abc_action_bar_title_item
 * (2131427328) through abc_tooltip (2131427355) form one unbroken run, and a few separate values
 * follow. Fields declared without an initializer are filled in by the static block when the class
 * is first initialized, so they are read at run time. Fields with literals are compile-time
 * constants that callers inline.
 */
package app.resources;

public final class LayoutIds {

    /**
     * Blank final set to 2131427328 in the static block. It is the lowest value in the class, one
     * below abc_action_bar_up_container.
     */
    public static final int abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = 2131427329;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar = 2131427332;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view = 2131427334;
    public static final int abc_activity_chooser_view_list_item = 2131427335;
    public static final int abc_alert_dialog_button_bar_material = 2131427336;
    public static final int abc_alert_dialog_material = 2131427337;
    public static final int abc_alert_dialog_title_material = 2131427338;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    /**
     * At 2131427348 this splits the statically assigned abc_popup_menu_item_layout (2131427347)
     * from abc_screen_simple (2131427349).
     */
    public static final int abc_screen_content_include = 2131427348;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 2131427354;
    public static final int abc_tooltip;
    /**
     * 2131427405 follows abc_tooltip's 2131427355, leaving 49 unused values between them in this
     * class.
     */
    public static final int custom_dialog = 2131427405;
    public static final int notification_action = 2131427487;
    public static final int notification_action_tombstone = 2131427488;
    public static final int notification_template_custom_big = 2131427489;
    public static final int notification_template_icon_group = 2131427490;
    public static final int notification_template_part_chronometer = 2131427491;
    public static final int notification_template_part_time = 2131427492;
    public static final int select_dialog_item_material = 2131427501;
    public static final int select_dialog_multichoice_material = 2131427502;
    public static final int select_dialog_singlechoice_material = 2131427503;
    /**
     * Blank final set to 2131427506 in the static block. It is the largest value here, three above
     * select_dialog_singlechoice_material.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
      // Each blank final above gets exactly one assignment here. Missing or repeated assignments
      // are compile errors, and reads wait until this block has run.
      abc_action_bar_title_item = 2131427328;
      abc_action_menu_item_layout = 2131427330;
      abc_action_menu_layout = 2131427331;
      abc_action_mode_close_item_material = 2131427333;
      abc_cascading_menu_item_layout = 2131427339;
      abc_dialog_title_material = 2131427340;
      abc_expanded_menu_layout = 2131427341;
      abc_list_menu_item_checkbox = 2131427342;
      abc_list_menu_item_icon = 2131427343;
      abc_list_menu_item_layout = 2131427344;
      abc_list_menu_item_radio = 2131427345;
      abc_popup_menu_header_item_layout = 2131427346;
      abc_popup_menu_item_layout = 2131427347;
      abc_screen_simple = 2131427349;
      abc_screen_simple_overlay_action_mode = 2131427350;
      abc_screen_toolbar = 2131427351;
      abc_search_dropdown_item_icons_2line = 2131427352;
      abc_search_view = 2131427353;
      abc_tooltip = 2131427355;
      support_simple_spinner_dropdown_item = 2131427506;
    }

}
