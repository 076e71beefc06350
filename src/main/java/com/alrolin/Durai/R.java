package com.alrolin.Durai;

public final class R {

    public static final class attr {
        public static final int cardBackgroundColor = 2130771968;
        public static final int cardCornerRadius = 2130771969;
        public static final int cardElevation = 2130771970;
        public static final int cardMaxElevation = 2130771971;
        public static final int cardPreventCornerOverlap = 2130771973;
        public static final int cardUseCompatPadding = 2130771972;
        public static final int certificate = 2130771981;
        public static final int contentPadding = 2130771974;
        public static final int contentPaddingBottom = 2130771978;
        public static final int contentPaddingLeft = 2130771975;
        public static final int contentPaddingRight = 2130771976;
        public static final int contentPaddingTop = 2130771977;
        public static final int fileTitle = 2130771980;
        public static final int pstsDividerColor = 2130771985;
        public static final int pstsDividerPadding = 2130771989;
        public static final int pstsDividerWidth = 2130771986;
        public static final int pstsIndicatorColor = 2130771983;
        public static final int pstsIndicatorHeight = 2130771987;
        public static final int pstsPaddingMiddle = 2130771995;
        public static final int pstsScrollOffset = 2130771991;
        public static final int pstsShouldExpand = 2130771993;
        public static final int pstsTabBackground = 2130771992;
        public static final int pstsTabPaddingLeftRight = 2130771990;
        public static final int pstsTextAllCaps = 2130771994;
        public static final int pstsTextAlpha = 2130771998;
        public static final int pstsTextSelectedAlpha = 2130771999;
        public static final int pstsTextSelectedStyle = 2130771997;
        public static final int pstsTextStyle = 2130771996;
        public static final int pstsUnderlineColor = 2130771984;
        public static final int pstsUnderlineHeight = 2130771988;
        public static final int showClear = 2130771982;
        public static final int title = 2130771979;
    }

    public static final class color {
        public static final int cardview_dark_background = 2131623945;
        public static final int cardview_light_background = 2131623946;
        public static final int cardview_shadow_end_color = 2131623947;
        public static final int cardview_shadow_start_color = 2131623948;
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131296262;
        public static final int cardview_default_elevation = 2131296263;
        public static final int cardview_default_radius = 2131296264;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837614;
        public static final int ic_vpn_filled = 2130837636;
        public static final int ic_vpn_outline = 2130837637;
    }

    public static final class id {
        public static final int bold = 2131689487;
        public static final int check = 2131689546;
        public static final int icon = 2131689543;
        public static final int italic = 2131689488;
        public static final int normal = 2131689489;
        public static final int prompt = 2131689544;
        public static final int warning = 2131689545;
    }

    public static final class layout {
        public static final int api_confirm = 2130968586;
    }

    public static final class string {
        public static final int allowed_vpn_apps_info = 2131230996;
        public static final int app = 2131230997;
        public static final int app_no_longer_exists = 2131230999;
        public static final int building_configration = 2131231001;
        public static final int built_by = 2131231002;
        public static final int cancel_connection = 2131231003;
        public static final int cannotparsecert = 2131231004;
        public static final int custom_route_format_error = 2131231005;
        public static final int debug_build = 2131231006;
        public static final int disallowed_vpn_apps_info = 2131231007;
        public static final int dns_add_error = 2131231008;
        public static final int dns_server_info = 2131231009;
        public static final int error = 2131231011;
        public static final int error_rsa_sign = 2131231012;
        public static final int getproxy_error = 2131231013;
        public static final int ignore_multicast_route = 2131231015;
        public static final int ip_add_error = 2131231016;
        public static final int ip_looks_like_subnet = 2131231017;
        public static final int ip_not_cidr = 2131231018;
        public static final int ipv4_format_error = 2131231019;
        public static final int jelly_keystore_alphanumeric_bug = 2131231020;
        public static final int keyChainAccessError = 2131231021;
        public static final int keychain_access = 2131231022;
        public static final int keychain_nocacert = 2131231023;
        public static final int last_openvpn_tun_config = 2131231024;
        public static final int local_ip_info = 2131231025;
        public static final int minidump_generated = 2131231026;
        public static final int mobile_info = 2131231027;
        public static final int mobile_info_extended = 2131231028;
        public static final int netstatus = 2131231030;
        public static final int no_error_found = 2131231031;
        public static final int no_keystore_cert_selected = 2131231032;
        public static final int no_vpn_support_image = 2131231033;
        public static final int official_build = 2131231034;
        public static final int opentun_no_ipaddr = 2131231036;
        public static final int password = 2131231037;
        public static final int pauseVPN = 2131231038;
        public static final int pkcs12_file_encryption_key = 2131231039;
        public static final int private_key_password = 2131231040;
        public static final int prompt = 2131231041;
        public static final int remote_no_server_selected = 2131231042;
        public static final int remote_trust = 2131231043;
        public static final int remote_warning = 2131231044;
        public static final int resumevpn = 2131231045;
        public static final int route_not_cidr = 2131231046;
        public static final int route_not_netip = 2131231047;
        public static final int route_rejected = 2131231048;
        public static final int routes_debug = 2131231049;
        public static final int routes_info_excl = 2131231050;
        public static final int routes_info_incl = 2131231051;
        public static final int screen_nopersistenttun = 2131231052;
        public static final int screenoff_pause = 2131231053;
        public static final int session_ipv4string = 2131231054;
        public static final int session_ipv6string = 2131231055;
        public static final int shortcut_profile_notfound = 2131231056;
        public static final int start_vpn_ticker = 2131231058;
        public static final int start_vpn_title = 2131231059;
        public static final int state_add_routes = 2131231060;
        public static final int state_assign_ip = 2131231061;
        public static final int state_auth = 2131231062;
        public static final int state_auth_failed = 2131231063;
        public static final int state_connected = 2131231064;
        public static final int state_connecting = 2131231065;
        public static final int state_disconnected = 2131231066;
        public static final int state_exiting = 2131231067;
        public static final int state_get_config = 2131231068;
        public static final int state_nonetwork = 2131231069;
        public static final int state_noprocess = 2131231070;
        public static final int state_reconnecting = 2131231071;
        public static final int state_resolve = 2131231072;
        public static final int state_screenoff = 2131231073;
        public static final int state_tcp_connect = 2131231074;
        public static final int state_user_vpn_permission = 2131231075;
        public static final int state_user_vpn_permission_cancelled = 2131231076;
        public static final int state_userpause = 2131231077;
        public static final int state_wait = 2131231078;
        public static final int statusline_bytecount = 2131231079;
        public static final int tun_error_helpful = 2131231080;
        public static final int tun_open_error = 2131231081;
        public static final int unhandled_exception = 2131231082;
        public static final int unhandled_exception_context = 2131231083;
        public static final int unknown_state = 2131231084;
        public static final int using_proxy = 2131231085;
        public static final int vpn_launch_title = 2131231092;
        public static final int warn_no_dns = 2131231093;
    }

    public static final class style {
        public static final int CardView = 2131492868;
        public static final int CardView_Dark = 2131492869;
        public static final int CardView_Light = 2131492870;
    }

    public static final class styleable {
        public static final int[] CardView = {R.attr.cardBackgroundColor, R.attr.cardCornerRadius, R.attr.cardElevation, R.attr.cardMaxElevation, R.attr.cardUseCompatPadding, R.attr.cardPreventCornerOverlap, R.attr.contentPadding, R.attr.contentPaddingLeft, R.attr.contentPaddingRight, R.attr.contentPaddingTop, R.attr.contentPaddingBottom};
        public static final int CardView_cardBackgroundColor = 0;
        public static final int CardView_cardCornerRadius = 1;
        public static final int CardView_cardElevation = 2;
        public static final int CardView_cardMaxElevation = 3;
        public static final int CardView_cardPreventCornerOverlap = 5;
        public static final int CardView_cardUseCompatPadding = 4;
        public static final int CardView_contentPadding = 6;
        public static final int CardView_contentPaddingBottom = 10;
        public static final int CardView_contentPaddingLeft = 7;
        public static final int CardView_contentPaddingRight = 8;
        public static final int CardView_contentPaddingTop = 9;
        public static final int[] FileSelectLayout = {R.attr.title, R.attr.fileTitle, R.attr.certificate, R.attr.showClear};
        public static final int FileSelectLayout_certificate = 2;
        public static final int FileSelectLayout_fileTitle = 1;
        public static final int FileSelectLayout_showClear = 3;
        public static final int FileSelectLayout_title = 0;
        public static final int[] PagerSlidingTabStrip = {R.attr.pstsIndicatorColor, R.attr.pstsUnderlineColor, R.attr.pstsDividerColor, R.attr.pstsDividerWidth, R.attr.pstsIndicatorHeight, R.attr.pstsUnderlineHeight, R.attr.pstsDividerPadding, R.attr.pstsTabPaddingLeftRight, R.attr.pstsScrollOffset, R.attr.pstsTabBackground, R.attr.pstsShouldExpand, R.attr.pstsTextAllCaps, R.attr.pstsPaddingMiddle, R.attr.pstsTextStyle, R.attr.pstsTextSelectedStyle, R.attr.pstsTextAlpha, R.attr.pstsTextSelectedAlpha};
        public static final int PagerSlidingTabStrip_pstsDividerColor = 2;
        public static final int PagerSlidingTabStrip_pstsDividerPadding = 6;
        public static final int PagerSlidingTabStrip_pstsDividerWidth = 3;
        public static final int PagerSlidingTabStrip_pstsIndicatorColor = 0;
        public static final int PagerSlidingTabStrip_pstsIndicatorHeight = 4;
        public static final int PagerSlidingTabStrip_pstsPaddingMiddle = 12;
        public static final int PagerSlidingTabStrip_pstsScrollOffset = 8;
        public static final int PagerSlidingTabStrip_pstsShouldExpand = 10;
        public static final int PagerSlidingTabStrip_pstsTabBackground = 9;
        public static final int PagerSlidingTabStrip_pstsTabPaddingLeftRight = 7;
        public static final int PagerSlidingTabStrip_pstsTextAllCaps = 11;
        public static final int PagerSlidingTabStrip_pstsTextAlpha = 15;
        public static final int PagerSlidingTabStrip_pstsTextSelectedAlpha = 16;
        public static final int PagerSlidingTabStrip_pstsTextSelectedStyle = 14;
        public static final int PagerSlidingTabStrip_pstsTextStyle = 13;
        public static final int PagerSlidingTabStrip_pstsUnderlineColor = 1;
        public static final int PagerSlidingTabStrip_pstsUnderlineHeight = 5;
    }
}
