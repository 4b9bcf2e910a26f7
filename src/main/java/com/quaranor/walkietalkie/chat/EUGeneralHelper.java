package com.quaranor.walkietalkie.chat;

/**
 * Flags and names shared by the screens: whether the ad counts as closed, whether an open ad may
 * show, the ad unit ids, and the font in the assets.
 */
public class EUGeneralHelper {
    /** No ad is ever shown on Home, so the ad starts out closed. */
    public static boolean is_ad_closed = true;
    public static boolean is_show_open_ad = true;

    public static String admob_banner_ad_unit = "ca-app-pub-3940256099942544/6300978111";
    public static String ad_mob_banner_ad_id = admob_banner_ad_unit;
    public static String admob_interstial_ad_id = "ca-app-pub-3940256099942544/1033173712";
    public static String ad_mob_interstitial_ad_id = admob_interstial_ad_id;
    public static String ad_mob_native_ad_id = "ca-app-pub-3940256099942544/2247696110";

    public static String roboto_font_path = "fonts/Roboto-Regular.ttf";
}
