package org.wordpress.aztec;

/**
 * Drawable resource IDs for the editor format bar and media placeholders. Each value is a fixed
 * int compared and passed to the resource lookup APIs, so it must match the entry in the app's
 * compiled resource table; editing a number here points the name at a different or missing
 * drawable.
 */
public final class R$drawable {

    public static final int format_bar_button_align_center_selector = 2131231192;

    public static final int format_bar_button_align_left_selector = 2131231196;

    public static final int format_bar_button_align_right_selector = 2131231200;

    public static final int format_bar_button_bold_selector = 2131231204;

    public static final int format_bar_button_ellipsis_horizontal_selector = 2131231207;

    public static final int format_bar_button_ellipsis_vertical_selector = 2131231210;

    public static final int format_bar_button_heading_selector = 2131231238;

    public static final int format_bar_button_horizontal_rule_selector = 2131231242;

    public static final int format_bar_button_html_selector = 2131231246;

    public static final int format_bar_button_italic_selector = 2131231250;

    public static final int format_bar_button_link_selector = 2131231254;

    /**
     * Collapsed and expanded media selectors are separate drawables, paired with the matching
     * collapsed and expanded button IDs.
     */
    public static final int format_bar_button_media_collapsed_selector = 2131231258;

    public static final int format_bar_button_media_expanded_selector = 2131231262;

    public static final int format_bar_button_quote_selector = 2131231270;

    public static final int format_bar_button_strikethrough_selector = 2131231274;

    public static final int format_bar_button_ul_selector = 2131231278;

    public static final int format_bar_button_underline_selector = 2131231282;

    public static final int ic_image_failed = 2131231377;

    public static final int ic_image_loading = 2131231378;

    public static final int img_hr = 2131231455;
}
