/* Stand-in for androidx.webkit's JavaScriptReplyProxy (not served on Maven Central): the reply channel. */
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
