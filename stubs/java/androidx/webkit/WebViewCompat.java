/*
 * Stand-in for androidx.webkit's WebViewCompat (not served on Maven Central): the two calls
 * Capacitor's Bridge and MessageHandler make. Both need a WebView feature that the host's WebView
 * lacks (see WebViewFeature), so both refuse, as androidx.webkit does on such a WebView.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Set;

public class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                           JavaScriptReplyProxy replyProxy);
    }

    /**
     * Always throws; androidx.webkit throws only where the feature is missing.
     */
    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        throw new UnsupportedOperationException(WebViewFeature.DOCUMENT_START_SCRIPT + " is not supported by this WebView");
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                             WebMessageListener listener) {
        throw new UnsupportedOperationException(WebViewFeature.WEB_MESSAGE_LISTENER + " is not supported by this WebView");
    }
}
