/*
 * Holds the Robolectric setup and helpers shared by the wallet tests. launch() prepares the device
 * state the app expects: the keystore provider, NFC hardware and feature, and an SRS file. It then
 * builds MainActivity and keeps its controller, so that deepLink() delivers later intents to that
 * same instance. The wait helpers poll every 20 ms for up to 60 seconds, draining the main looper
 * before each check so that results the app posts back are seen. The view helpers find TextViews
 * by hint or text with a depth-first search of the window, and tap() types the MRZ fields and then
 * dispatches a mock ISO-DEP tag.
 */
package onebit.wallet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import onebit.stubs.AndroidKeyStoreStub;
import onebit.stubs.PassportChip;

import org.jmrtd.lds.icao.MRZInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** A phone as the app finds it: NFC, AndroidKeyStore, and the SRS pushed to the external files dir. */
final class Harness {
    static MainActivity launch(Intent intent) throws Exception {
        // Reinstalling clears every key entry, so no test sees keys made by an earlier one.
        AndroidKeyStoreStub.install();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Written before the activity is built, so the file already exists when MainActivity
        // starts; its content is four fixed bytes.
        Files.write(srs().toPath(), new byte[] {1, 2, 3, 4});
        // setup() runs the activity through create, start and resume. The static controller is
        // replaced on each launch, and deepLink() needs launch() to have run first.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static ActivityController<MainActivity> controller;

    static Intent link(String uri) { return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)); }

    /** A deep link to the running MainActivity (singleTop: onNewIntent). */
    static void deepLink(String uri) { controller.newIntent(link(uri)); }

    /** Waits until the app has said a line containing part (status panel or toast, both logged). */
    static String said(String part) throws InterruptedException {
        // A one-element array lets the lambda record the matching line.
        String[] hit = new String[1];
        await(() -> {
            // Scans every line logged under the tag on each poll, including lines from earlier in
            // the same test, and keeps the last match. A part that was already said therefore
            // matches at once.
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("ONEBIT_READ")) if (l.msg.contains(part)) hit[0] = l.msg;
            return hit[0] != null;
        });
        return hit[0];
    }

    static File srs() { return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "g1_big.dat"); }

    static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

    /** Runs the main looper until cond holds, while the app's worker threads go on. */
    static void await(BooleanSupplier cond) throws InterruptedException { await(cond, () -> "timed out"); }

    static void await(BooleanSupplier cond, java.util.function.Supplier<String> why) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper, so anything the app posted lands before
            // cond is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // why is evaluated only on timeout, so it reports the state at the moment of failure.
        fail(why.get());
    }

    /** The verify screen's status panel. */
    static String status(MainActivity a) {
        try {
            // Reads MainActivity's private field named status by reflection; renaming that field
            // turns every status check into an AssertionError.
            var f = MainActivity.class.getDeclaredField("status");
            f.setAccessible(true);
            return ((TextView) f.get(a)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void awaitStatus(MainActivity a, String part) throws InterruptedException {
        await(() -> status(a).contains(part), () -> "status: " + status(a));
    }

    /** Types the MRZ fields, puts the passport on the reader and taps it. */
    static void tap(MainActivity a, String doc, String dob, String exp, MRZInfo chip) throws Exception {
        typed(a, "Document number", doc);
        typed(a, "DOB YYMMDD", dob);
        typed(a, "Exp YYMMDD", exp);
        // With a null chip, whatever passport is already inserted stays on the reader.
        if (chip != null) PassportChip.insert(chip);
        // The tag advertises only ISO-DEP; dispatching it runs the app's tag-discovered handling.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(a)).dispatchTagDiscovered(tag);
    }

    static TextView typed(MainActivity a, String hint, String text) {
        TextView f = find(a.getWindow().getDecorView(), v -> v.getHint() != null && hint.equals(v.getHint().toString()));
        f.setText(text);
        return f;
    }

    static TextView text(android.app.Activity a, String text) {
        // Matches the whole text exactly and returns the first hit in depth-first order.
        return find(a.getWindow().getDecorView(), v -> text.equals(v.getText().toString()));
    }

    interface Match { boolean test(TextView v); }

    static TextView find(View v, Match m) {
        // Checks the view itself before its children, so the search is pre-order and the earliest
        // match in the tree wins.
        if (v instanceof TextView t && m.test(t)) return t;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            TextView f = find(g.getChildAt(i), m);
            if (f != null) return f;
        }
        return null;
    }

    private Harness() {}
}
