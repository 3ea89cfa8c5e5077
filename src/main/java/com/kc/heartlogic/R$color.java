package com.kc.heartlogic;

/**
 * Integer resource IDs for colors. Each value has to match the ID of the same-named entry in the
 * resource table.
 */
public final class R$color {
    public static final int androidx_core_ripple_material_light = 2131099677;
    public static final int androidx_core_secondary_text_default_material_light = 2131099678;
    public static final int colorSecondary = 2131099701;
    public static final int colorTertiary = 2131099702;
    public static final int colorprimary = 2131099703;
    public static final int colorprimaryLight = 2131099704;
    public static final int dlg_box_background = 2131099753;
    public static final int notification_action_color_filter = 2131100303;
    public static final int notification_icon_bg_color = 2131100304;
    public static final int page_background = 2131100308;
}
