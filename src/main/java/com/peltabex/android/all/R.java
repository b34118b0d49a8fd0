package com.peltabex.android.all;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772114;
        public static final int circleCrop = 2130772067;
        public static final int colorScheme = 2130772115;
        public static final int imageAspectRatio = 2130772066;
        public static final int imageAspectRatioAdjust = 2130772065;
        public static final int scopeUris = 2130772116;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558537;
        public static final int common_google_signin_btn_text_dark_default = 2131558432;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558433;
        public static final int common_google_signin_btn_text_dark_focused = 2131558434;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558435;
        public static final int common_google_signin_btn_text_light = 2131558538;
        public static final int common_google_signin_btn_text_light_default = 2131558436;
        public static final int common_google_signin_btn_text_light_disabled = 2131558437;
        public static final int common_google_signin_btn_text_light_focused = 2131558438;
        public static final int common_google_signin_btn_text_light_pressed = 2131558439;
        public static final int common_plus_signin_btn_text_dark = 2131558539;
        public static final int common_plus_signin_btn_text_dark_default = 2131558440;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131558441;
        public static final int common_plus_signin_btn_text_dark_focused = 2131558442;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131558443;
        public static final int common_plus_signin_btn_text_light = 2131558540;
        public static final int common_plus_signin_btn_text_light_default = 2131558444;
        public static final int common_plus_signin_btn_text_light_disabled = 2131558445;
        public static final int common_plus_signin_btn_text_light_focused = 2131558446;
        public static final int common_plus_signin_btn_text_light_pressed = 2131558447;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837607;
        public static final int common_google_signin_btn_icon_dark = 2130837608;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837609;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837610;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837611;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837612;
        public static final int common_google_signin_btn_icon_light = 2130837613;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837614;
        public static final int common_google_signin_btn_icon_light_focused = 2130837615;
        public static final int common_google_signin_btn_icon_light_normal = 2130837616;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837617;
        public static final int common_google_signin_btn_text_dark = 2130837618;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837619;
        public static final int common_google_signin_btn_text_dark_focused = 2130837620;
        public static final int common_google_signin_btn_text_dark_normal = 2130837621;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837622;
        public static final int common_google_signin_btn_text_light = 2130837623;
        public static final int common_google_signin_btn_text_light_disabled = 2130837624;
        public static final int common_google_signin_btn_text_light_focused = 2130837625;
        public static final int common_google_signin_btn_text_light_normal = 2130837626;
        public static final int common_google_signin_btn_text_light_pressed = 2130837627;
        public static final int common_ic_googleplayservices = 2130837628;
        public static final int common_plus_signin_btn_icon_dark = 2130837629;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837630;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837631;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837632;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837633;
        public static final int common_plus_signin_btn_icon_light = 2130837634;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837635;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837636;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837637;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837638;
        public static final int common_plus_signin_btn_text_dark = 2130837639;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837640;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837641;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837642;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837643;
        public static final int common_plus_signin_btn_text_light = 2130837644;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837645;
        public static final int common_plus_signin_btn_text_light_focused = 2130837646;
        public static final int common_plus_signin_btn_text_light_normal = 2130837647;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837648;
    }

    public static final class id {
        public static final int adjust_height = 2131623984;
        public static final int adjust_width = 2131623985;
        public static final int auto = 2131624007;
        public static final int dark = 2131623966;
        public static final int icon_only = 2131624004;
        public static final int light = 2131623967;
        public static final int none = 2131623955;
        public static final int standard = 2131624005;
        public static final int peltabex_marketing_content_view_close_button = 2131624153;
        public static final int peltabex_marketing_content_view_web_view = 2131624152;
        public static final int wide = 2131624006;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427333;
    }

    public static final class layout {
        public static final int peltabex_activity_billboard_management = 2130968632;
        public static final int peltabex_fragment_billboard = 2130968633;
        public static final int peltabex_marketing_content_view = 2130968634;
    }

    public static final class raw {
        public static final int configurator_config = 2131099652;
        public static final int dispatcher_config = 2131099653;
        public static final int uxm_schema = 2131099655;
    }

    public static final class string {
        public static final int common_google_play_services_api_unavailable_text = 2131165230;
        public static final int common_google_play_services_enable_button = 2131165231;
        public static final int common_google_play_services_enable_text = 2131165232;
        public static final int common_google_play_services_enable_title = 2131165233;
        public static final int common_google_play_services_install_button = 2131165234;
        public static final int common_google_play_services_install_text_phone = 2131165235;
        public static final int common_google_play_services_install_text_tablet = 2131165236;
        public static final int common_google_play_services_install_title = 2131165237;
        public static final int common_google_play_services_invalid_account_text = 2131165238;
        public static final int common_google_play_services_invalid_account_title = 2131165239;
        public static final int common_google_play_services_network_error_text = 2131165240;
        public static final int common_google_play_services_network_error_title = 2131165241;
        public static final int common_google_play_services_notification_ticker = 2131165242;
        public static final int common_google_play_services_restricted_profile_text = 2131165245;
        public static final int common_google_play_services_restricted_profile_title = 2131165246;
        public static final int common_google_play_services_sign_in_failed_text = 2131165247;
        public static final int common_google_play_services_sign_in_failed_title = 2131165248;
        public static final int common_google_play_services_unknown_issue = 2131165249;
        public static final int common_google_play_services_unsupported_text = 2131165250;
        public static final int common_google_play_services_unsupported_title = 2131165251;
        public static final int common_google_play_services_update_button = 2131165252;
        public static final int common_google_play_services_update_text = 2131165253;
        public static final int common_google_play_services_update_title = 2131165254;
        public static final int common_google_play_services_updating_text = 2131165255;
        public static final int common_google_play_services_updating_title = 2131165256;
        public static final int common_google_play_services_wear_update_text = 2131165257;
        public static final int common_open_on_phone = 2131165258;
        public static final int common_signin_button_text = 2131165259;
        public static final int common_signin_button_text_long = 2131165260;
        public static final int peltabex_sdk_build = 2131165350;
        public static final int peltabex_sdk_version = 2131165351;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130772065, 2130772066, 2130772067};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772114, 2130772115, 2130772116};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class style {
        public static final int Theme_DeviceDefault_Light_Dialog_NoActionBar_PeltabexDialog = 2131296506;
    }
}
