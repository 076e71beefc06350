package si.evberen.sip.client;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "si.evberen.sip.client.beeline";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "beelineArmenia";
    public static final int VERSION_CODE = 55;
    public static final String VERSION_NAME = "4.0.4.0";
    // Fields from product flavor
    public static final boolean ASK_FOR_MOBILE = false;
    public static final String EULA_URL = "";
    public static final String FAQ_URL = "http://support-portal.example";
    public static final String FORGOTTEN_PASSWORD_URL = "https://fmc.operator.example/sa/wp/mobile/user-forgot-password.xhtml";
    public static final String HARDCODED_TERMINAL_IP = "";
    public static final String IDMS_URL = "https://fmc.operator.example/sa/dms/itphonem/provision";
    public static final boolean RESET_TUNNEL_AFTER_CALL = false;
    public static final String REGISTER_URL = "http://support-portal.example";
    public static final boolean SIP_ONE_ACCOUNT_REGISTER = false;
    public static final String SUPPORT_URL = "";
    public static final boolean TRY_REGISTER_WITHOUT_TUNEL = true;
    public static final boolean USE3G_IF_ASK_FOR_MOBILE_IS_HIDDEN = true;
    public static final boolean DISPLAY_LOGIN_INFO = true;
    public static final String SUPPORT_MARKETING_URL = "";
    public static final String MARKETING_URL = "";
    public static final String SUPPORT_EMAIL = "";
    public static final String USER_GUIDE_URL = "";
}
