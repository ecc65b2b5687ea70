// Stand-in for the device's WebView under Robolectric, whose own WebView loads nothing and runs no JavaScript.
// loadUrl(url) fetches the page over HTTP, then calls the client's onPageFinished on the main thread; the script
// "javascript:window.HTMLOUT.processHTML(document.body.innerText);" is run by handing the page's text to the
// @JavascriptInterface method processHTML of the object registered as HTMLOUT, on a background thread of its own as
// a device's JavaScript bridge does; the script waits for it. A page that can't be fetched has no text.
package webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@Implements(WebView.class)
public class ShadowFetchingWebView extends ShadowWebView {

    private static final String PROCESS_HTML_SCRIPT = "javascript:window.HTMLOUT.processHTML(document.body.innerText);";

    @RealObject
    private WebView realWebView;

    private String pageText = "";

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        Handler mainThread = new Handler(Looper.getMainLooper());
        if (url.equals(PROCESS_HTML_SCRIPT)) {
            final Object htmlOut = getJavascriptInterface("HTMLOUT");
            final String text = pageText;
            mainThread.post(() -> onBridgeThread(() -> processHtml(htmlOut, text)));
        } else if (!url.startsWith("javascript:")) {
            pageText = fetchText(url);
            mainThread.post(() -> getWebViewClient().onPageFinished(realWebView, url));
        }
    }

    private static void onBridgeThread(Runnable call) {
        Thread bridge = new Thread(call, "JavaBridge");
        bridge.start();
        try {
            bridge.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void processHtml(Object htmlOut, String text) {
        try {
            Method processHtml = htmlOut.getClass().getMethod("processHTML", String.class);
            if (processHtml.isAnnotationPresent(JavascriptInterface.class)) {
                processHtml.setAccessible(true);
                processHtml.invoke(htmlOut, text);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // The page's body text, as document.body.innerText gives it: markup left out, outer white space trimmed.
    private static String fetchText(String url) {
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return page.replaceAll("<[^>]*>", "").trim();
        } catch (IOException e) {
            return "";
        }
    }
}
