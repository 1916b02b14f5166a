package org.wordpress.aztec;

/**
 * View IDs for format bar buttons and link dialog fields. They are looked up with findViewById, so
 * each must equal the ID assigned in the inflated layouts.
 */
public final class R$id {

    public static final int format_bar_button_align_center = 2131362452;

    public static final int format_bar_button_align_left = 2131362453;

    public static final int format_bar_button_align_right = 2131362454;

    public static final int format_bar_button_bold = 2131362455;

    /**
     * Ellipsis and media buttons each have a collapsed and an expanded ID, one per toolbar state.
     */
    public static final int format_bar_button_ellipsis_collapsed = 2131362456;

    public static final int format_bar_button_ellipsis_expanded = 2131362457;

    public static final int format_bar_button_heading = 2131362458;

    public static final int format_bar_button_horizontal_rule = 2131362459;

    public static final int format_bar_button_html = 2131362460;

    public static final int format_bar_button_italic = 2131362461;

    public static final int format_bar_button_link = 2131362464;

    public static final int format_bar_button_list = 2131362465;

    public static final int format_bar_button_media_collapsed = 2131362466;

    public static final int format_bar_button_media_expanded = 2131362467;

    public static final int format_bar_button_quote = 2131362468;

    public static final int format_bar_button_strikethrough = 2131362470;

    public static final int format_bar_button_underline = 2131362471;

    public static final int linkText = 2131362633;

    public static final int linkURL = 2131362635;

    public static final int openInNewWindow = 2131362865;

    public static final int source = 2131363248;
}
