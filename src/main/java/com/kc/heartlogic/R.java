package com.kc.heartlogic;

/**
 * Integer resource IDs of this library's resources. Each value has to match the ID of the same-named
 * entry in the resource table (res/values/public.xml pins them).
 */
public final class R {
    /**
     * Integer resource IDs for colors. Each value has to match the ID of the same-named entry in the
     * resource table.
     */
    public static final class color {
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
    /**
     * Integer resource IDs for drawables. Each value must equal the ID of the same-named entry in the
     * resource table. Lookups with a stale value would load a different image or fail.
     */
    public static final class drawable {
        public static final int logo_zivatec = 2131231200;
        public static final int logo_zivatec_border = 2131231201;
        public static final int logo_zivatec_border_white = 2131231202;
        public static final int notification_action_background = 2131231264;
        public static final int notification_bg = 2131231265;
        public static final int notification_bg_low = 2131231266;
        public static final int notification_bg_low_normal = 2131231267;
        public static final int notification_bg_low_pressed = 2131231268;
        public static final int notification_bg_normal = 2131231269;
        public static final int notification_bg_normal_pressed = 2131231270;
        public static final int notification_icon_background = 2131231271;
        public static final int notification_template_icon_bg = 2131231272;
        public static final int notification_template_icon_low_bg = 2131231273;
        public static final int notification_tile_bg = 2131231274;
        public static final int notify_panel_notification_icon_bg = 2131231275;
        public static final int zivatec_bb = 2131231286;
    }
    /**
     * Integer resource IDs for strings. Each must equal the resource-table ID of the same-named entry,
     * or the wrong text is loaded.
     */
    public static final class string {
        public static final int CompanyEmail = 2131951621;
        public static final int CompanyPhone = 2131951622;
        public static final int CompanyWebAddress = 2131951623;
        public static final int Copyright = 2131951624;
        public static final int PatchFaqWebAddress = 2131951647;
        public static final int PocketFaqWebAddress = 2131951649;
            public static final int appName = 2131951703;
        public static final int appNamePatch = 2131951704;
        public static final int appNamePocket = 2131951705;
        public static final int ecgNotSaved = 2131952487;
        public static final int errorOnExporting = 2131952496;
        public static final int rpt_AppVersion = 2131952738;
        public static final int rpt_DevicePatch = 2131952739;
        public static final int rpt_DevicePocket = 2131952740;
        public static final int rpt_heart_rate = 2131952741;
        public static final int status_bar_notification_info_overflow = 2131952776;
    }
}
