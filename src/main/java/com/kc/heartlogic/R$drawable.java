package com.kc.heartlogic;

/**
 * Integer resource IDs for drawables. Each value must equal the ID of the same-named entry in the
 * resource table. Lookups with a stale value would load a different image or fail.
 */
public final class R$drawable {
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
