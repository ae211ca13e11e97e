/*
 * Exercises the hidden debug buttons of MainActivity under Robolectric. Each test long-presses the
 * passport eyebrow to reveal them, clicks one and waits for the status text. The bench tests find
 * the WebView the button adds and check the page URL and the asset interceptor. They then drive
 * the JavaScript bridge by hand to check how ready, progress, proof and error calls turn into
 * status lines.
 */
package onebit.wallet;

import static onebit.wallet.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DebugBoxTest {
    /** Long-presses the eyebrow, then clicks the debug button as a person would. */
    static MainActivity click(String label) throws Exception {
        MainActivity a = launch(null);
        text(a, "\u25cf  PASSPORT").performLongClick();
        assertTrue(text(a, label).isShown());
        text(a, label).performClick();
        return a;
    }

    static WebView webView(View v) {
        // Depth-first search of the view tree; it returns the first WebView found, or null when
        // there is none.
        if (v instanceof WebView w) return w;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            WebView w = webView(g.getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /**
     * A bare GET request for the main frame with no headers, which is enough to call
     * shouldInterceptRequest directly.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void attestShowsTheChainSummary() throws Exception {
        MainActivity a = click("Attest device key (T3 demo)");
        awaitStatus(a, "Attested for demo-verifier-01");
        assertEquals("Attested for demo-verifier-01: chain of 2, security level Software, challenge matched", status(a));
    }

    @Test
    public void nativeProvesAndMissingSrs() throws Exception {
        MainActivity a = click("Native prove (slim, JNI)");
        awaitStatus(a, "NATIVE PROVE [slim] OK");
        // The status must report the time in ms and a 292-byte proof.
        assertTrue(status(a), status(a).matches("NATIVE PROVE \\[slim\\] OK in \\d+ ms \\(proof 292 B\\)"));
        // Deletes the SRS file so that the next prove has to report it missing.
        assertTrue(srs().delete());
        text(a, "Native prove (recursion 775k)").performClick();
        awaitStatus(a, "missing SRS g1_big.dat");
    }

    @Test
    public void benchRecursionRunsThePageAndShowsItsLines() throws Exception {
        MainActivity a = click("Bench: recursion");
        WebView web = webView(a.getWindow().getDecorView());
        ShadowWebView sw = shadowOf(web);
        // The label passed in the query is the same one that prefixes the proof line fed to the
        // bridge below.
        assertEquals("https://onebit.zk/zk/bench.html?c=circuit_p_v1.json&i=bench_p_inputs.json&l=recursion-775k",
                sw.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebResourceResponse page = sw.getWebViewClient().shouldInterceptRequest(web, get("https://onebit.zk/zk/bench.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("OnebitProver"));
        // Assets that are not found are answered with a 404 response.
        assertEquals(404, sw.getWebViewClient().shouldInterceptRequest(web, get("https://onebit.zk/zk/none.json")).getStatusCode());

        ZkProver.Bridge js = (ZkProver.Bridge) sw.getJavascriptInterface(ZkProver.JS_NAME);
        js.ready("threads=2");
        js.progress("loaded circuit_p_v1.json");
        js.proof("recursion-775k 1234 ms");
        await(() -> status(a).contains("RESULT"));
        // The ready line gets a diag: prefix, progress lines follow as they are, and the proof
        // line gets RESULT, all joined by newlines.
        assertEquals("diag: threads=2\nloaded circuit_p_v1.json\nRESULT recursion-775k 1234 ms", status(a));
    }

    @Test
    public void benchMonolithicShowsTheError() throws Exception {
        MainActivity a = click("Bench: monolithic");
        ShadowWebView sw = shadowOf(webView(a.getWindow().getDecorView()));
        assertEquals("https://onebit.zk/zk/bench.html?c=circuit_mono.json&i=mono_inputs.json&l=monolithic-177k",
                sw.getLastLoadedUrl());
        ((ZkProver.Bridge) sw.getJavascriptInterface(ZkProver.JS_NAME)).error("no prover.js");
        awaitStatus(a, "FAIL: no prover.js");
    }
}
