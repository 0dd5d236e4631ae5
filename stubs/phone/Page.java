/*
 * Stand-in for the meeting page inside the WebView, which Robolectric doesn't run: it keeps, in
 * order, every script the app evaluates, that is every call the page's callbacks receive.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Page extends ShadowWebView {
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        calls.add(script); super.evaluateJavascript(script, callback);
    }

    /** Runs what the app's background loopers hold, then what they posted to the page. */
    public static void settle() {
        for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
