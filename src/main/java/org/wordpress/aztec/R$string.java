package org.wordpress.aztec;

/**
 * String resource IDs for dialog labels, editor messages and accessibility text; each must match
 * its compiled string entry.
 */
public final class R$string {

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
