package org.wordpress.aztec;

/** The resource IDs of the Aztec editor, one nested class per resource type. */
public final class R {

    /**
     * Drawable resource IDs for the editor format bar and media placeholders. Each value is a fixed
     * int compared and passed to the resource lookup APIs, so it must match the entry in the app's
     * compiled resource table; editing a number here points the name at a different or missing
     * drawable.
     */
    public static final class drawable {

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

    /**
     * View IDs for format bar buttons and link dialog fields. They are looked up with findViewById, so
     * each must equal the ID assigned in the inflated layouts.
     */
    public static final class id {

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

    /**
     * String resource IDs for dialog labels, editor messages and accessibility text; each must match
     * its compiled string entry.
     */
    public static final class string {

        public static final int block_editor_dialog_button_cancel = 2131952905;

        public static final int block_editor_dialog_button_save = 2131952906;

        public static final int cursor_moved = 2131952978;

        public static final int link_dialog_button_cancel = 2131953811;

        public static final int link_dialog_button_ok = 2131953812;

        public static final int link_dialog_button_remove_link = 2131953813;

        public static final int link_dialog_title = 2131953815;

        public static final int media_item_content_description = 2131953849;

        public static final int samsung_disabled_custom_clipboard = 2131953914;
    }
}
