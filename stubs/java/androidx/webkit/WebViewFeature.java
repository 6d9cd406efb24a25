/*
 * Stand-in for androidx.webkit's WebViewFeature (androidx.webkit is not served on Maven Central):
 * only what Capacitor's Bridge and MessageHandler call. The Robolectric host has no WebView
 * provider, so it answers as a WebView without these features, and Capacitor takes its
 * addJavascriptInterface path.
 */
package androidx.webkit;

public class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    /**
     * Always false; androidx.webkit asks the WebView provider.
     */
    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
