/* Stand-in for androidx.webkit's WebMessageCompat (not served on Maven Central): a message's data. */
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
