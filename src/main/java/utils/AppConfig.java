package utils;

/**
 * The app's settings.
 */
public class AppConfig {

    /** The server's endpoint for the quote and the video requests. */
    public static String serverUrl = "https://server.example/api.php";

    /** Whether the lists reserve slots for native ads. */
    public static boolean nativeAdsEnabled = true;

    /** A native ad slot after every this many list items. */
    public static int adInterval = 5;

    /** "admob", "facebook", "startapp", "wortise" or "applovins". */
    public static String adNetwork = "admob";

    /** Native ad unit (Google's sample unit). */
    public static String adUnitId = "ca-app-pub-3940256099942544/2247696110";

    /** Banner ad unit (Google's sample unit). */
    public static String bannerAdUnitId = "ca-app-pub-3940256099942544/6300978111";

    /** Interstitial ad unit (Google's sample unit). */
    public static String interstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712";

    /** Set when a screen should return to the home screen on back. */
    public static boolean backToHome = false;

    /** The main screen's tab to show, "0" = home. */
    public static String selectedTab = "0";
}
