/*
 * Names int identifiers as public static final fields. Values from 2131689473 to 2131689499 run
 * without a gap, and two isolated ones follow. Blank finals get their numbers in the static block
 * during class initialization, so only the literal-initialized fields are compile-time constants.
 */
package app.resources;

public final class StringIds {

    public static final int abc_action_bar_home_description = 2131689473;
    /**
     * Set to 2131689474 in the static block, which fills the slot between the home description
     * (2131689473) and the overflow description (2131689475).
     */
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131689475;
    public static final int abc_action_mode_done = 2131689476;
    public static final int abc_activity_chooser_view_see_all = 2131689477;
    public static final int abc_activitychooserview_choose_application = 2131689478;
    public static final int abc_capital_off = 2131689479;
    public static final int abc_capital_on = 2131689480;
    /**
     * The ten shortcut labels occupy 2131689481 to 2131689490, all assigned in the static block,
     * so none of them can appear as a switch case label.
     */
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 2131689491;
    public static final int abc_searchview_description_clear = 2131689492;
    public static final int abc_searchview_description_query = 2131689493;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131689495;
    public static final int abc_searchview_description_voice = 2131689496;
    public static final int abc_shareactionprovider_share_with = 2131689497;
    public static final int abc_shareactionprovider_share_with_application = 2131689498;
    public static final int abc_toolbar_collapse_description = 2131689499;
    /**
     * 2131689937 comes after the unbroken run ends at 2131689499.
     */
    public static final int search_menu_title = 2131689937;
    public static final int status_bar_notification_info_overflow = 2131689958;

    static {
      // Each assignment here runs once and fills one blank final declared above. Dropping one or
      // assigning a field twice will not compile.
      abc_action_bar_up_description = 2131689474;
      abc_menu_alt_shortcut_label = 2131689481;
      abc_menu_ctrl_shortcut_label = 2131689482;
      abc_menu_delete_shortcut_label = 2131689483;
      abc_menu_enter_shortcut_label = 2131689484;
      abc_menu_function_shortcut_label = 2131689485;
      abc_menu_meta_shortcut_label = 2131689486;
      abc_menu_shift_shortcut_label = 2131689487;
      abc_menu_space_shortcut_label = 2131689488;
      abc_menu_sym_shortcut_label = 2131689489;
      abc_prepend_shortcut_label = 2131689490;
      abc_searchview_description_search = 2131689494;
    }

}
