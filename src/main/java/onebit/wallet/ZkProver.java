package onebit.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/** Runs a prover page in a WebView. Pages come from the app's assets under https://onebit.zk/ and
 *  report back through the JavaScript interface named {@link #JS_NAME}. */
final class ZkProver {
    static final String HOST = "onebit.zk", JS_NAME = "OnebitProver";

    interface Callback {
        void onReady(String info);
        void onProgress(String msg);
        void onProof(String line);
        void onError(String msg);
    }

    @SuppressLint("SetJavaScriptEnabled")
    ZkProver(Activity activity, Callback cb, String url) {
        WebView web = new WebView(activity);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(activity, cb), JS_NAME);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!HOST.equals(u.getHost()) || u.getPath() == null) return null;
                try {
                    String path = u.getPath().substring(1);
                    String mime = path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "text/javascript"
                            : path.endsWith(".wasm") ? "application/wasm" : "application/json";
                    return new WebResourceResponse(mime, "UTF-8", activity.getAssets().open(path));
                } catch (IOException e) {
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
                }
            }
        });
        // Attached (1 px) so the page keeps running while the status panel shows its progress.
        activity.addContentView(web, new ViewGroup.LayoutParams(1, 1));
        web.loadUrl(url);
    }

    /** The page's calls arrive on a WebView thread; each is handed to the callback on the UI thread. */
    static final class Bridge {
        private final Activity activity;
        private final Callback cb;

        Bridge(Activity activity, Callback cb) { this.activity = activity; this.cb = cb; }

        @JavascriptInterface public void ready(String info) { activity.runOnUiThread(() -> cb.onReady(info)); }
        @JavascriptInterface public void progress(String msg) { activity.runOnUiThread(() -> cb.onProgress(msg)); }
        @JavascriptInterface public void proof(String line) { activity.runOnUiThread(() -> cb.onProof(line)); }
        @JavascriptInterface public void error(String msg) { activity.runOnUiThread(() -> cb.onError(msg)); }
    }
}
