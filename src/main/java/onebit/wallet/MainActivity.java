/*
 * Runs a passport age check as three stacked screens (enter details, verifying, done), with only
 * one shown at a time through showStage. The user types the document number, date of birth and
 * expiry, and readiness() checks them on every edit. While the activity is resumed, NFC reader
 * mode hands each tag to onTag, which on a worker thread opens the chip with PACE or BAC, reads
 * DG1 and the SOD, and runs passive authentication against the bundled master list. After that it
 * seals a device secret, the presentation witness and a committed age credential before switching
 * to the done screen. Deep links and a hidden debug panel start benches, native proving, mDL
 * enrollment or a presentation, and all progress goes through say().
 */
package onebit.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.scuba.smartcards.IsoDepCardService;

import onebit.core.Mdl;
import onebit.core.Mrz;
import onebit.core.Nullifier;
import onebit.core.PassiveAuth;
import onebit.core.Witness;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;

/** Wallet screens. Drives Tap → Verify → Done. */
public class MainActivity extends Activity {

    /**
     * Stays null on a device without NFC; onResume and onPause check for null so the screens still
     * work there.
     */
    private NfcAdapter nfc;

    // Design tokens
    static final int BG = 0xFF0E0E0E;
    /**
     * Each colour is a packed ARGB int whose top byte FF makes it fully opaque.
     */
    static final int SCREEN = 0xFF161616;
    static final int INK = 0xFF0B0B0B;
    static final int MUTED = 0xFF8C8C8C;
    static final int FAINT = 0xFF6A6A6A;
    static final int MUTEDL = 0xFF7C7C7C;
    static final int LINE2 = 0xFF3A3A3A;
    static final int INFO = 0xFFECECEC;     // info band
    static final int ORANGE = 0xFFFF5A00;
    static final int ORANGE_DK = 0xFFC64700;
    static final int WHITE = 0xFFF4F3F1;
    /**
     * Set in onCreate before any view is built, because dp() multiplies by it and would return 0
     * for every size before then.
     */
    private float density;

    /**
     * Holds all three screen views stacked in one FrameLayout; visibility alone decides which one
     * the user sees.
     */
    private FrameLayout root;
    private View tapView, verifyView, doneView;
    /**
     * status receives say() text on the verify screen, tapNote shows the readiness message, and
     * doneSeal and doneAge are changed after a successful read to match the holder's age.
     */
    private TextView status, tapNote, doneSeal, doneAge;
    /**
     * Hidden panel of debug actions; a long press on the tap screen's eyebrow label toggles it
     * between GONE and VISIBLE.
     */
    private LinearLayout debugBox;
    /**
     * One hide action per MRZ field, added by revealRow, so onScanClicked can mask every field in
     * one pass.
     */
    private final List<Runnable> mrzHiders = new ArrayList<>();
    /**
     * Dot field behind the verify screen: showStage resets its progress on entry and say() bumps
     * it with each message.
     */
    private DotMatrixView verifyMatrix;
    // bench log: appended and shown live during benches.
    private final StringBuilder benchLog = new StringBuilder();
    /**
     * Read by readiness() and onTag, and cleared on the UI thread after a successful read.
     */
    private EditText docNo, dob, expiry;

    /**
     * Converts density-independent pixels to pixels by multiplying and rounding: at density 3,
     * dp(24) is 72; at density 2.75, dp(13) is 35.75, which rounds to 36.
     */
    private int dp(float v) { return Math.round(v * density); }

    /** styled text helper, bold. */
    private TextView tv(String s, int color, float sp, String family, float letterSpacing) {
        // Builds a label with the text, colour and size in sp; letter spacing is applied only when
        // it is non-zero, and the typeface is always the bold style of the given family.
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(sp);
        if (letterSpacing != 0) t.setLetterSpacing(letterSpacing);
        t.setTypeface(Typeface.create(family, Typeface.BOLD));
        return t;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Replace the platform "BC" provider with the full BouncyCastle at the top so
        // signature verifiers and KeyFactories resolve "BC" correctly.
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // The screens draw their own headers, so the action bar is hidden when there is one.
        if (getActionBar() != null) getActionBar().hide();
        density = getResources().getDisplayMetrics().density;
        // Dark status + nav bars so no light OS strip shows top/bottom.
        getWindow().setStatusBarColor(SCREEN);
        getWindow().setNavigationBarColor(SCREEN);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        // The screens have to be built before the watchers below, because buildTapView is what
        // creates docNo, dob, expiry and tapNote.
        tapView = buildTapView();
        verifyView = buildVerifyView();
        doneView = buildDoneView();
        // All three fill root and later children draw on top, but showStage leaves exactly one
        // VISIBLE, so the add order has no visible effect.
        root.addView(tapView);
        root.addView(verifyView);
        root.addView(doneView);
        setContentView(root);
        showStage(STAGE_TAP);

        // MRZ fields drive readiness. Seed it once and re-check on every edit.
        TextWatcher w = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { updateReady(); }
        };
        // One watcher is shared by all three fields, and any edit recomputes the whole readiness
        // message, not just the changed field.
        docNo.addTextChangedListener(w); dob.addTextChangedListener(w); expiry.addTextChangedListener(w);
        updateReady();

        // getDefaultAdapter returns null when the device has no NFC hardware.
        nfc = NfcAdapter.getDefaultAdapter(this);
        // Handles the launching intent; a link that reaches an already-running activity arrives
        // through onNewIntent instead.
        handleDeepLink(getIntent());   // deep link carrying a challenge in ?c=
    }

    /**
     * The null check covers any call before buildTapView has created tapNote.
     */
    private void updateReady() { if (tapNote != null) tapNote.setText(readiness()); }

    /**
     * Stage ids compared only inside showStage.
     */
    static final int STAGE_TAP = 0, STAGE_VERIFY = 1, STAGE_DONE = 2;

    /** Swap the visible screen (thread-safe). */
    private void showStage(final int stage) {
        // runOnUiThread runs at once on the UI thread and otherwise posts the change, so worker
        // threads can call this. Because posts run in order, a showStage followed by say() from
        // the same worker makes the switch first, and the message then finds the verify screen
        // visible.
        runOnUiThread(() -> {
            // Each entry to the verify screen puts its dot field back at the same progress value
            // it was built with.
            if (stage == STAGE_VERIFY && verifyMatrix != null) verifyMatrix.setProgress(0.06f);
            tapView.setVisibility(stage == STAGE_TAP ? View.VISIBLE : View.GONE);
            verifyView.setVisibility(stage == STAGE_VERIFY ? View.VISIBLE : View.GONE);
            doneView.setVisibility(stage == STAGE_DONE ? View.VISIBLE : View.GONE);
        });
    }

    //  stage 1: TAP
    private View buildTapView() {
        // fillViewport stretches the column to at least the screen height when the content is
        // shorter.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(24), dp(50), dp(24), dp(24));
        scroll.addView(col);

        // Eyebrow, long-press = debug toggle (hidden gate)
        TextView eb = tv("\u25cf  PASSPORT", ORANGE, 11, "sans-serif-medium", 0.14f);
        // Returning true consumes the long press, so no ordinary click fires after the toggle.
        eb.setOnLongClickListener(v -> {
            debugBox.setVisibility(debugBox.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            return true;
        });
        col.addView(eb);
        TextView h2 = tv("Enter Passport Details", WHITE, 25, "sans-serif-black", -0.03f);
        h2.setPadding(0, dp(8), 0, dp(18));
        h2.setLineSpacing(0, 1.04f);
        col.addView(h2);

        // entry fields: eye toggles show/hide (shown by default), each registers a re-hide
        mrzHiders.clear();
        docNo = darkField("Document number");
        docNo.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        col.addView(revealRow(docNo));

        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        // Both dates are six digits in YYMMDD order, as the hints say, so a numeric keypad is
        // used.
        dob = darkField("DOB YYMMDD"); expiry = darkField("Exp YYMMDD");
        dob.setInputType(InputType.TYPE_CLASS_NUMBER);
        expiry.setInputType(InputType.TYPE_CLASS_NUMBER);
        dob.setTextSize(13.5f); expiry.setTextSize(13.5f);
        expiry.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Zero width with weight 1 on each side splits the row equally, with a fixed 10dp spacer
        // between the two date fields.
        row2.addView(revealRow(dob), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row2.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        row2.addView(revealRow(expiry), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams r2lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        r2lp.topMargin = dp(20);
        col.addView(row2, r2lp);

        // Scan Passport: collapses the keyboard, then prompts to tap the phone.
        TextView scanBtn = tv("Scan Passport", 0xFF111111, 15, "sans-serif-medium", 0);
        scanBtn.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        scanBtn.setGravity(Gravity.CENTER);
        scanBtn.setPadding(0, dp(15), 0, dp(15));
        GradientDrawable orange = new GradientDrawable();
        orange.setColor(ORANGE); orange.setCornerRadius(dp(13));
        scanBtn.setBackground(orange);
        scanBtn.setOnClickListener(v -> onScanClicked());
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = dp(28);
        col.addView(scanBtn, btnLp);
        TextView hint = tv("Hold it to the back of your phone", MUTED, 12.5f, "sans-serif", 0);
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(12), 0, 0);
        col.addView(hint);
        // Its first text comes from the updateReady call in onCreate, and the shared watcher keeps
        // it current after that.
        tapNote = new TextView(this);          // live readiness note
        tapNote.setTextColor(FAINT); tapNote.setTextSize(12.5f);
        tapNote.setGravity(Gravity.CENTER); tapNote.setPadding(0, dp(10), 0, dp(8));
        col.addView(tapNote);

        //  DEBUG box (hidden: attest / native prove / benches)
        debugBox = new LinearLayout(this);
        debugBox.setOrientation(LinearLayout.VERTICAL);
        debugBox.setVisibility(View.GONE);
        // Every addDbg action switches to the verify screen first, so the progress it sends
        // through say() appears in the status panel rather than as a Toast.
        addDbg(debugBox, "Attest device key (T3 demo)", v -> Attest.run(this, "demo-verifier-01", this::say));
        addDbg(debugBox, "Native prove (slim, JNI)", v -> nativeProveTest("zk/mono_slim.json", "zk/wit_slim.txt", "slim"));
        addDbg(debugBox, "Native prove (recursion 775k)", v -> nativeProveTest("zk/circuit_p.json", "zk/wit_p.txt", "recursion-775k"));
        // Each query names a circuit file (c), an inputs file (i) and a label (l), and addBench
        // appends it to the bench page URL.
        addBench(debugBox, "Bench: recursion", "c=circuit_p_v1.json&i=bench_p_inputs.json&l=recursion-775k");
        addBench(debugBox, "Bench: monolithic", "c=circuit_mono.json&i=mono_inputs.json&l=monolithic-177k");
        col.addView(debugBox);
        return scroll;
    }

    /** the dark column's input field style: filled, rounded, outlined. */
    private EditText darkField(String hint) {
        // Shared style for the three MRZ inputs: light text on a dark rounded fill with a thin
        // outline.
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(FAINT);
        e.setTextColor(WHITE);
        e.setTextSize(15);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1B1B1B); bg.setCornerRadius(dp(11));
        bg.setStroke(dp(1), LINE2);
        e.setBackground(bg);
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        e.setLayoutParams(lp);
        return e;
    }

    /** field + eye toggle (shown by default).
     *  Its re-hide is registered in mrzHiders so the Scan button can hide it. Returns
     *  the row to add to the column. */
    private View revealRow(EditText field) {
        // The 40dp right padding equals the width of the eye icon placed at the end of the row, so
        // typed text never runs under the icon.
        field.setPadding(dp(14), dp(12), dp(40), dp(12));   // right padding = room for the eye
        FrameLayout stack = new FrameLayout(this);
        stack.addView(field, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        EyeIcon eye = new EyeIcon(this);
        stack.addView(eye, new FrameLayout.LayoutParams(dp(40), dp(44), Gravity.CENTER_VERTICAL | Gravity.END));
        // Masking uses the platform password transformation, and the eye is marked off so the next
        // tap knows to reveal.
        final Runnable hide = () -> {
            field.setTransformationMethod(new PasswordTransformationMethod());
            eye.setOff(true);
        };
        // default = shown; eye toggles hide <-> show
        Runnable reveal = () -> { field.setTransformationMethod(null); eye.setOff(false); };
        // Run once here so each field starts readable.
        reveal.run();                 // start visible
        mrzHiders.add(hide);          // a later hide-all (Scan) hides it
        // Toggles based on the eye's current state, then puts the cursor back at the end of the
        // text.
        eye.setOnClickListener(v -> {
            if (eye.isOff()) reveal.run(); else hide.run();
            field.setSelection(field.getText().length());
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        stack.setLayoutParams(lp);
        return stack;
    }

    /** Scan = hide every MRZ, dismiss the keyboard, then prompt to tap the phone. */
    private void onScanClicked() {
        // Masks every registered field before anything else, so the details are hidden while the
        // phone is held to the passport.
        for (Runnable hide : mrzHiders) hide.run();          // keep the MRZ off-screen
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        // The keyboard is closed through the focused view's window token, so nothing is done when
        // no view has focus.
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        String ready = readiness();
        // When the fields are ready, the note turns into the tap instruction; otherwise it shows
        // the specific problem from readiness().
        tapNote.setText(ready.startsWith("Ready") ? "Hold it to the back of your phone." : ready);
    }

    /** debug button row, outlined monospace text; switches to the verify screen first. */
    private void addDbg(LinearLayout parent, String label, View.OnClickListener a) {
        // Debug rows are plain outlined monospace text rather than buttons.
        TextView b = new TextView(this);
        b.setText(label); b.setTextColor(MUTED); b.setTextSize(12);
        b.setTypeface(Typeface.MONOSPACE);
        b.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setStroke(dp(1), LINE2); bg.setCornerRadius(dp(8));
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        b.setLayoutParams(lp);
        // The screen switch happens before the action so the action's first say() already lands on
        // the verify screen.
        b.setOnClickListener(v -> { showStage(STAGE_VERIFY); a.onClick(v); });
        parent.addView(b);
    }

    //  stage 2: VERIFY, dot field behind; status panel on top
    private View buildVerifyView() {
        FrameLayout f = new FrameLayout(this);
        f.setBackgroundColor(SCREEN);
        // Dot field first, twinkle only. Text column above, status panel below.
        verifyMatrix = new DotMatrixView(this);
        verifyMatrix.setRising(false);
        verifyMatrix.setDensity(0f, 1f);
        verifyMatrix.setTwinkle(0.15f, 0.50f, 1.5f, 0.11f);
        verifyMatrix.setProgress(0.06f);
        f.addView(verifyMatrix, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(dp(24), dp(50), dp(24), dp(24));
        top.addView(tv("\u25cf  READING PASSPORT", ORANGE, 11, "sans-serif-medium", 0.14f));
        TextView ht = tv("Verifying & sealing", WHITE, 26, "sans-serif-black", -0.03f);
        ht.setPadding(0, dp(8), 0, 0);
        top.addView(ht);
        f.addView(top);
        status = new TextView(this);
        status.setTextColor(WHITE);
        status.setTextSize(13.5f);
        status.setLineSpacing(0, 1.25f);
        LinearLayout sheet = new LinearLayout(this);
        // The alpha byte E6 is below FF, so the sheet is slightly see-through over the dot field.
        sheet.setBackgroundColor(0xE60E0E0E);
        sheet.setPadding(dp(24), dp(18), dp(24), dp(30));
        sheet.addView(status);
        // Gravity.BOTTOM pins the status sheet to the bottom edge of the screen while the header
        // stays at the top.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        f.addView(sheet, lp);
        return f;
    }

    //  stage 3: DONE
    private View buildDoneView() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(BG);
        // dot field (top 42% clear) with the "18+" text column laid over it.
        FrameLayout photo = new FrameLayout(this);
        photo.setBackgroundColor(SCREEN);
        DotMatrixView photoDots = new DotMatrixView(this);
        photoDots.setTopClear(0.42f);
        photoDots.setRising(true);
        photoDots.setDensity(0.27f, 1f);
        photoDots.setTwinkle(0.07f, 0.75f, 1.9f, 0.17f);
        photo.addView(photoDots, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setPadding(dp(24), dp(50), dp(24), dp(24));
        overlay.addView(tv("\u25cf  SEALED ON THIS DEVICE", ORANGE, 11, "sans-serif-medium", 0.14f));
        TextView seal = new TextView(this);
        seal.setText("18+");
        seal.setTextColor(WHITE);
        seal.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        seal.setTextSize(84);
        seal.setLetterSpacing(-0.04f);
        seal.setPadding(0, dp(8), 0, 0);
        // The span covers index 2 up to 3 of "18+", so only the "+" turns orange; this spanned
        // text replaces the plain text set above.
        SpannableString ss = new SpannableString("18+");
        ss.setSpan(new ForegroundColorSpan(ORANGE), 2, 3, 0);
        seal.setText(ss);
        overlay.addView(seal);
        doneSeal = seal;
        photo.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Zero height with weight 1 makes the dot area take all the height the credential sheet
        // below leaves free.
        col.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // sheet: credential status
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(INFO);
        sheet.setPadding(dp(22), dp(18), dp(22), dp(24));
        sheet.addView(tv("\u25cf  AGE CREDENTIAL", MUTEDL, 10.5f, "sans-serif-medium", 0.1f));
        TextView v = tv("Over 18 \u2014 verified", INK, 18, "sans-serif-medium", -0.02f);
        v.setPadding(0, dp(3), 0, dp(3));
        // Kept in a field so onTag can change the text to "Under 18" when the holder is under age.
        doneAge = v;
        sheet.addView(v);
        sheet.addView(tv("SEALED \u00b7 SECURE HARDWARE", MUTEDL, 10.5f, "sans-serif-medium", 0.06f));
        // Dark button; goes back to the welcome screen.
        TextView done = tv("Done", WHITE, 15, "sans-serif-medium", 0);
        done.setGravity(Gravity.CENTER);
        done.setPadding(0, dp(15), 0, dp(15));
        GradientDrawable gb = new GradientDrawable();
        gb.setColor(0xFF111111);
        gb.setCornerRadius(dp(13));
        done.setBackground(gb);
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        doneLp.topMargin = dp(16);
        done.setLayoutParams(doneLp);
        // finish() drops this activity after starting the welcome screen, so Back does not return
        // to the done screen.
        done.setOnClickListener(v0 -> {
            // Return to the welcome screen for another scan.
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        });
        sheet.addView(done);
        col.addView(sheet, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return col;
    }

    //  Deep links, on-device proving and enrollment

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); handleDeepLink(intent); }

    /** Prove a bundled circuit + witness on-device via JNI on a worker thread (native prover). */
    private void nativeProveTest(final String circuitAsset, final String witAsset, final String tag) {
        // A non-null loadError means the native library did not load; the error is logged and
        // shown, and no worker is started.
        if (NativeProver.loadError != null) {
            Log.e("ONEBIT_NATIVE", "LOAD FAILED", NativeProver.loadError);
            say("Native lib FAILED to load: " + NativeProver.loadError);
            return;
        }
        Log.i("ONEBIT_NATIVE", "lib loaded OK");
        say("Native lib loaded OK. Proving " + tag + " (native, multi-threaded)\u2026");
        // Proving takes a long time, so it runs on its own thread and reports through say(), which
        // posts to the UI thread.
        new Thread(() -> {
            // Hold a WakeLock and raise thread priority so the CPU stays on through the long prove.
            PowerManager.WakeLock wl = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "onebit:prove");
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY); // -8
                // The 10 * 60_000 ms timeout (600000 ms, ten minutes) caps how long the lock can
                // stay held; the finally block releases it earlier when still held.
                wl.acquire(10 * 60_000L);
                String circuit = readAsset(circuitAsset);
                String wit = readAsset(witAsset);
                File srs = new File(getExternalFilesDir(null), "g1_big.dat");
                // This return is inside the try, so the finally block still releases the wake
                // lock.
                if (!srs.exists()) { say("missing SRS g1_big.dat"); return; }
                long t0 = System.currentTimeMillis();
                byte[] proof = NativeProver.prove(circuit, wit, srs.getAbsolutePath(), false);
                long ms = System.currentTimeMillis() - t0;
                Log.i("ONEBIT_NATIVE", "PROVE OK [" + tag + "] " + ms + " ms, proof " + proof.length + " B");
                say("NATIVE PROVE [" + tag + "] OK in " + ms + " ms (proof " + proof.length + " B)");
            } catch (Throwable e) {
                Log.e("ONEBIT_NATIVE", "PROVE FAIL", e);
                say("Native prove [" + tag + "] FAIL: " + e);
            } finally { if (wl.isHeld()) wl.release(); }
        }).start();
    }

    /**
     * Reads the whole asset as UTF-8 text; try-with-resources closes the stream on success and on
     * failure.
     */
    private String readAsset(String path) throws Exception {
        try (InputStream in = getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A bench button: runs bench.html in ZkProver with the given query (circuit, inputs, label)
     *  and streams its progress into the status view. */
    private void addBench(LinearLayout parent, String label, final String query) {
        // A platform-styled Button, unlike the outlined addDbg rows.
        Button b = new Button(this);
        b.setText(label);
        // Each click empties benchLog so earlier runs do not mix in. Every callback re-sends the
        // whole log because say() replaces the status text. onProof adds no trailing newline, and
        // onError shows the FAIL line without storing it in benchLog.
        b.setOnClickListener(v -> { showStage(STAGE_VERIFY); benchLog.setLength(0); say("Loading prover for " + label + "\u2026"); new ZkProver(this, new ZkProver.Callback() {
            @Override public void onReady(String info) { benchLog.append("diag: ").append(info).append('\n'); say(benchLog.toString()); }
            @Override public void onProgress(String msg) { benchLog.append(msg).append('\n'); say(benchLog.toString()); }
            @Override public void onProof(String line) { benchLog.append("RESULT ").append(line); say(benchLog.toString()); }
            @Override public void onError(String msg) { say(benchLog.toString() + "\nFAIL: " + msg); }
        }, "https://onebit.zk/zk/bench.html?" + query); });
        parent.addView(b);
    }

    /** Prove CSCA->DSC enrollment and seal the proof. */
    private void proveEnroll(byte[] dg1, byte[] sod, List<X509Certificate> masterList, PassiveAuth.MrzData m) {
        // Called from onTag's worker thread only when the "faithful" marker file exists; it never
        // throws to the caller.
        try {
            // The loader wraps checked asset errors in RuntimeException so they fit the lambda and
            // are handled by the outer catch.
            Witness.EnrollPlan plan = Witness.enrollRouted(dg1, sod, masterList,
                    alg -> { try { return readAsset("zk/cscatree_" + alg + ".json"); } catch (Exception e) { throw new RuntimeException(e); } });
            // A null plan means no enroll circuit matches the CSCA algorithm; nothing is written
            // and the read still counts as enrolled.
            if (plan == null) { say("Enrolled (DSC OK). CSCA algorithm has no enroll circuit yet (e.g. secp256r1 / brainpoolP384r1)."); return; }
            File srs = new File(getExternalFilesDir(null), "g1_big.dat");
            if (!srs.exists()) { say("Enrolled. (SRS missing for enroll proof.)"); return; }
            PowerManager pm = getSystemService(PowerManager.class);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "onebit:enroll");
            // Acquired before the inner try so the matching finally always gets a chance to
            // release it.
            wl.acquire(10 * 60_000L);
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                String circuit = readAsset(plan.circuitAsset);
                long t0 = System.currentTimeMillis();
                // The plan's witness values are joined one per line into the single string the
                // prover takes.
                byte[] proof = NativeProver.prove(circuit, String.join("\n", plan.witness), srs.getAbsolutePath(), false);
                // The proof goes through Seal.writeFile, while the algorithm name sits next to it
                // as a plain file.
                Seal.writeFile(new File(getFilesDir(), "enrollproof.bin").toPath(), proof);
                Files.write(new File(getFilesDir(), "enrollalg.txt").toPath(), plan.alg.getBytes());
                say("ENROLLED (" + plan.alg + ") \u2014 CSCA\u2192DSC proven in "
                        + (System.currentTimeMillis() - t0) + " ms.\nDSC: " + m.dscInfo + " \u00b7 full chain ready.");
            } finally { if (wl.isHeld()) wl.release(); }
        } catch (Throwable e) {
            // Any failure is logged and reported as a skipped enroll proof instead of being
            // rethrown, so onTag still goes on to the done screen.
            Log.w("ONEBIT_ENROLL", "enroll proof: " + e);
            say("Enrolled (DSC\u2192SOD ready). Enroll proof skipped: " + e);
        }
    }

    /** Prove one commitment to (over-18 flag, 18, eContent hash, two salts) and seal
     *  those inputs followed by the commitment. */
    private void enrollAmortized(byte[] dg1, Witness.Doc doc, PassiveAuth.MrzData m, LocalDate today) {
        // Like proveEnroll, this catches everything itself, so a failure here never ends the
        // passport read.
        try {
            File srs = new File(getExternalFilesDir(null), "g1_big.dat");
            if (!srs.exists()) { say("Amortized enroll skipped (SRS missing)."); return; }
            // 1 if the holder is 18 or older today, else 0 (dates compared as YYYYMMDD numbers).
            LocalDate dobDate = Mrz.birthDate(m.dateOfBirth, today);
            // Dates become YYYYMMDD numbers. Adding 180000 raises only the year part by 18, and
            // since month*100+day stays below 10000, comparing with <= turns true exactly from the
            // 18th birthday onward.
            int dobN = dobDate.getYear() * 10000 + dobDate.getMonthValue() * 100 + dobDate.getDayOfMonth();
            int todayN = today.getYear() * 10000 + today.getMonthValue() * 100 + today.getDayOfMonth();
            // Someone born on 29 February gets a target ending in 0229 even in a year without one;
            // 0228 compares lower and 0301 higher, so the flag becomes 1 on 1 March of that year.
            int over18 = dobN + 180000 <= todayN ? 1 : 0;
            // A SHA-256 value can be larger than Nullifier.P, so it is reduced mod Nullifier.P to
            // make it a single input below it.
            BigInteger sodHash = new BigInteger(1,
                    MessageDigest.getInstance("SHA-256").digest(doc.eContent)).mod(Nullifier.P);
            // 250 random bits always stay below Nullifier.P (2^250 is about 1.8e75, P is about 2.2e76), so
            // the salts need no reduction.
            BigInteger s0 = new BigInteger(250, new SecureRandom());
            BigInteger s1 = new BigInteger(250, new SecureRandom());
            // Five newline-separated prover inputs: the flag, the constant 18, the reduced hash
            // and the two salts; the seal below repeats them in the same order.
            String inputs = over18 + "\n" + 18 + "\n" + sodHash.toString() + "\n" + s0 + "\n" + s1;
            byte[] out = NativeProver.prove(readAsset("zk/commit_fields.json"), inputs, srs.getAbsolutePath(), false);
            // Field 0 of the prover output is taken as the commitment.
            String commit = pubField(out, 0);
            // The sealed record keeps every input, salts included, followed by the commitment, one
            // value per line.
            String seal = over18 + "\n" + 18 + "\n" + sodHash + "\n" + s0 + "\n" + s1 + "\n" + commit;
            Seal.writeFile(new File(getFilesDir(), "acred.bin").toPath(), seal.getBytes());
            // Tag the enrolled credential type for presentation.
            Files.write(new File(getFilesDir(), "credtype.txt").toPath(), "bool".getBytes());
            say("Amortized credential enrolled (age 18+ = " + (over18 == 1) + ") \u2014 ~0.8s presentations, no birthdate retained.");
        } catch (Throwable t) { Log.w("ONEBIT_ACRED", "amortized enroll: " + t); say("Amortized enroll skipped: " + t); }
    }

    /** ISO 18013-5 mDL enroll: verify the bundled test mDL against its IACA, then commit to
     *  dob + expiry + MSO hash with the commit_fields circuit and seal the result. */
    private void enrollMdl() {
        // Runs on the worker thread started from the deep-link confirmation dialog, so asset reads
        // and proving stay off the UI thread.
        try {
            byte[] cbor = readAssetBytes("mdl/test_mdl.cbor");
            byte[] iaca = readAssetBytes("mdl/test_iaca.der");
            // The bundled credential is checked against a single trust anchor: the IACA
            // certificate parsed from DER.
            Mdl.MdlData mdl = Mdl.verify(cbor, List.of(
                    (X509Certificate)
                    CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(iaca))));
            File srs = new File(getExternalFilesDir(null), "g1_big.dat");
            // The SRS check comes after verification, so a credential that fails to verify is
            // reported even when the SRS file is absent.
            if (!srs.exists()) { say("mDL enroll skipped (SRS missing)."); return; }
            BigInteger msoHash = new BigInteger(1,
                    MessageDigest.getInstance("SHA-256").digest(mdl.msoBytes)).mod(Nullifier.P);
            BigInteger s0 = new BigInteger(250, new SecureRandom());
            BigInteger s1 = new BigInteger(250, new SecureRandom());
            // The first two inputs here are the mDL's date of birth and expiry values, not the
            // flag and the constant used for the passport credential.
            String inputs = mdl.dob + "\n" + mdl.expiry + "\n" + msoHash.toString() + "\n" + s0 + "\n" + s1;
            byte[] out = NativeProver.prove(readAsset("zk/commit_fields.json"), inputs, srs.getAbsolutePath(), false);
            String commit = pubField(out, 0);
            String seal = mdl.dob + "\n" + mdl.expiry + "\n" + msoHash + "\n" + s0 + "\n" + s1 + "\n" + commit;
            // Writes the same acred.bin as enrollAmortized, which is why the deep link asks for
            // confirmation before starting this.
            Seal.writeFile(new File(getFilesDir(), "acred.bin").toPath(), seal.getBytes());
            say("mDL ENROLLED (ISO 18013-5) \u2014 dob " + mdl.dob + ", expiry " + mdl.expiry
                    + ". Presentations now ~0.8s (Tier A), unchanged circuit.");
        } catch (Throwable t) { Log.w("ONEBIT_MDL", "mdl enroll: " + t); say("mDL enroll failed: " + t); }
    }

    /**
     * Byte counterpart of readAsset, used for the binary mDL assets.
     */
    private byte[] readAssetBytes(String path) throws Exception {
        try (InputStream in = getAssets().open(path)) { return in.readAllBytes(); }
    }

    /** Public field i of a prover output (32-byte big-endian fields after a 4-byte prefix), as decimal. */
    static String pubField(byte[] pub, int i) {
        // Field i starts at byte i*32+4: i=0 reads bytes 4 to 35, and i=1 reads 36 to 67 (the end
        // index of copyOfRange is exclusive). If the output is shorter than the end index,
        // copyOfRange pads with zeros; if it is shorter than the start index, it throws.
        byte[] field = Arrays.copyOfRange(pub, i * 32 + 4, i * 32 + 36);
        return new BigInteger(1, field).toString();
    }

    /**
     * Draws a 250-bit random number, stores its decimal digits after Seal.wrap as Base64 without
     * line breaks, and overwrites key "k" in the private "cred" preferences on every successful
     * read; apply() writes in the background.
     */
    private void enroll(PassiveAuth.MrzData m, LocalDate today) throws Exception {
        // A random per-device secret, wrapped by Seal and stored in private prefs.
        byte[] secretBytes = new BigInteger(250, new SecureRandom()).toString().getBytes();
        String b64 = Base64.encodeToString(Seal.wrap(secretBytes), Base64.NO_WRAP);
        getSharedPreferences("cred", MODE_PRIVATE).edit().putString("k", b64).apply();
    }

    private void handleDeepLink(Intent intent) {
        // Launches without data, such as a normal start, return here with no message.
        Uri uri = intent == null ? null : intent.getData();
        // Only the onebit scheme is handled; any other URI is ignored without a message.
        if (uri == null || !"onebit".equals(uri.getScheme())) return;
        // onebit://benchp runs the recursion circuit bench.
        if ("benchp".equals(uri.getHost())) {
            nativeProveTest("zk/circuit_p.json", "zk/wit_p.txt", "recursion-775k");
            return;
        }
        // onebit://enrollmdl enrolls the bundled ISO 18013-5 mDL test credential.
        if ("enrollmdl".equals(uri.getHost())) {
            // It replaces the sealed credential, so the user confirms it first. Proving and asset
            // I/O are kept off the UI thread.
            new AlertDialog.Builder(this).setMessage("Replace the sealed credential with the bundled test mDL?")
                    .setPositiveButton("Enroll", (d, which) -> new Thread(this::enrollMdl).start())
                    .setNegativeButton("Cancel", null).show();
            return;
        }
        // Any host other than benchp or enrollmdl is treated as a presentation request and has to
        // carry the c parameter.
        String c = uri.getQueryParameter("c");
        if (c == null) { say("Deep link missing challenge."); return; }
        // The challenge is URL-safe Base64 without padding. Malformed input makes Base64.decode
        // throw IllegalArgumentException, and the link is refused.
        String challenge;
        try {
            challenge = new String(Base64.decode(c, Base64.URL_SAFE | Base64.NO_PADDING), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { say("Deep link challenge is not valid Base64."); return; }
        // Present the credential for the verifier's challenge.
        new Present(this, this::say, () -> showStage(STAGE_VERIFY)).start(challenge);
    }

    // Card reading

    /** A specific "not ready" message, or one starting with "Ready" when all fields are good.
     *  The document number just needs to be non-empty. Date of birth and expiry are YYMMDD
     *  and go through Mrz.resolve, so an impossible date (e.g. one typed as DDMMYY) is
     *  reported up front instead of as a failed read mid-scan. */
    private String readiness() {
        // Checks run in field order and the first problem wins. Callers test only whether the
        // result starts with "Ready", so that prefix has to stay on the success message.
        if (docNo.getText().toString().trim().isEmpty()) return "Enter the document number.";
        String dobErr = dateError("Date of birth", dob.getText().toString().trim());
        if (dobErr == null) {
            dobErr = dateError("Expiry", expiry.getText().toString().trim());
        }
        if (dobErr != null) return dobErr;
        return "Ready \u2014 hold the document's photo page against the back of the phone.";
    }

    /** A format check to catch a wrong date before it costs a read:
     *    null when valid; otherwise the string describes the problem. */
    private static String dateError(String label, String s) {
        // matches() has to cover the whole string: "1a0101" fails on the letter, and a five-digit
        // entry fails on length.
        if (!s.matches("\\d{6}")) return label + ": need 6 digits, YYMMDD (as printed in the MRZ).";
        // Any RuntimeException from Mrz.resolve is turned into the date-order hint; a day field of
        // 99 at the end of an entry, for example, cannot be a real day.
        try { Mrz.resolve(s, LocalDate.now()); return null; }
        catch (RuntimeException e) {
            return label + ": " + s + " is not a real date. MRZ order is YYMMDD, not DDMMYY.";
        }
    }

    /**
     * Chooses layout params by the parent's orientation: full width in a vertical parent, an equal
     * weighted share in a horizontal one.
     */
    private EditText field(LinearLayout parent, String hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        parent.addView(et, parent.getOrientation() == LinearLayout.VERTICAL
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : lp);
        return et;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reader mode is on only between onResume and onPause, so tags are delivered only while
        // this screen is in front.
        if (nfc != null) {
            Bundle o = new Bundle();
            // Sets the gap between the platform's checks that the tag is still present to 5000 ms.
            o.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5000);
            // Listens for NFC-A and NFC-B tags and skips the NDEF check; each detected tag goes to
            // onTag on a binder thread.
            nfc.enableReaderMode(this, this::onTag,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, o);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns reader mode off when the activity leaves the foreground.
        if (nfc != null) nfc.disableReaderMode(this);
    }

    // NFC reader-mode callback thread (NOT the main thread).
    private void onTag(Tag tag) {
        // A tag that arrives before the fields are valid only triggers a message; no chip access
        // is tried.
        String ready = readiness();
        if (!ready.startsWith("Ready")) { say("Tag seen, but: " + ready); return; }
        // The field values are copied before the worker starts, so clearing the fields later does
        // not affect the read.
        final String doc = docNo.getText().toString().trim();
        final String dobS = dob.getText().toString().trim();
        final String expS = expiry.getText().toString().trim();
        // Advance to the verify screen as soon as the tag lands; progress text streams to it.
        showStage(STAGE_VERIFY);
        say("Tag detected, reading chip\u2026");

        new Thread(() -> {
            // IsoDep.get returns null when the tag does not support ISO-DEP, and the read stops
            // without retries.
            IsoDep dep = IsoDep.get(tag);
            if (dep == null) { say("FAIL (closed): not an ISO-DEP e-passport chip."); return; }
            // Each chip command may take up to 20000 ms before it times out.
            dep.setTimeout(20000);
            final int TRIES = 3;
            Exception lastFail = null;
            boolean tryPace = true;   // sticky: once PACE setup fails, later tries go straight to BAC
            // Up to three attempts. The loop returns on success, on an empty master list and on a
            // witness failure; any other exception leads to another try.
            for (int attempt = 1; attempt <= TRIES; attempt++) {
                try {
                    // The catch below may already have reconnected, so connect() is called only
                    // when the link is down.
                    if (!dep.isConnected()) dep.connect();
                    IsoDepCardService cs = new IsoDepCardService(dep);
                    PassportService ps = new PassportService(cs, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                            PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
                    ps.open();
                    BACKey bacKey = new BACKey(doc, dobS, expS);
                    boolean pace = false;
                    // Reads EF.CardAccess and runs PACE with the first PACEInfo listed. If the
                    // file lists none, pace stays false and BAC is used, but tryPace stays true
                    // for the next try.
                    if (tryPace) try {
                        CardAccessFile cardAccess = new CardAccessFile(ps.getInputStream(PassportService.EF_CARD_ACCESS));
                        for (SecurityInfo si : cardAccess.getSecurityInfos())
                            if (si instanceof PACEInfo p) {
                                say("PACE\u2026");
                                ps.doPACE(PACEKeySpec.createMRZKey(bacKey), p.getObjectIdentifier(),
                                        PACEInfo.toParameterSpec(p.getParameterId()), p.getParameterId());
                                pace = true;
                                break;
                            }
                    } catch (Exception ignore) { say("No PACE (older document) \u2014 using BAC\u2026"); tryPace = false; }
                    // The applet is selected according to whether PACE ran, and BAC runs only when
                    // it did not.
                    ps.sendSelectApplet(pace);
                    if (!pace) ps.doBAC(bacKey);

                    say("Access established (try " + attempt + ") \u2014 reading DG1 + SOD\u2026");
                    // Both files are read in full into memory before passive authentication.
                    byte[] dg1 = readAll(ps.getInputStream(PassportService.EF_DG1));
                    byte[] sod = readAll(ps.getInputStream(PassportService.EF_SOD));
                    say("Read OK (DG1 " + dg1.length + " B, SOD " + sod.length + " B). Running Passive Authentication\u2026");

                    List<X509Certificate> masterList = loadMasterList();
                    // Fail CLOSED: with no master list nothing chains, so empty means nothing can pass.
                    if (masterList.isEmpty()) { say("FAIL (closed): master list is empty \u2014 drop CSCA certs in assets/masterlist/."); return; }

                    // A verification exception here counts as a failed attempt and is retried like
                    // a read error.
                    PassiveAuth.MrzData m = PassiveAuth.verify(dg1, sod, masterList);
                    final LocalDate today = LocalDate.now();

                    // Runs before witness extraction, so the device secret is replaced even when
                    // sealing the credential fails afterwards.
                    enroll(m, today);   // Seal the per-device secret.

                    // Witness extraction for the presentation proof. A failure here ends the read as
                    // failed, without retries. CSCA->DSC enrollment runs only when the `faithful`
                    // file exists.
                    try {
                        Witness.Doc docW = Witness.extract(dg1, sod);
                        Log.i("ONEBIT_COVERAGE",
                                "sizes: eContent=" + docW.eContent.length + " signedAttrs=" + docW.signedAttrs.length
                                        + " modBits=" + (docW.modulus == null ? 0 : docW.modulus.bitLength()));
                        List<String> docwit = Witness.presentationWitness(docW, 256, 128);
                        // The presentation witness is stored one value per line through
                        // Seal.writeFile.
                        Seal.writeFile(new File(getFilesDir(), "docwit.txt").toPath(), String.join("\n", docwit).getBytes());
                        // The presentation circuit to use for this passport.
                        Files.write(new File(getFilesDir(), "presalg.txt").toPath(), docW.presCircuit.getBytes());
                        // Handles its own errors, so a failed amortized enroll does not reach the
                        // catch below.
                        enrollAmortized(dg1, docW, m, today);
                        if (new File(getFilesDir(), "faithful").exists()) {
                            say("Proving CSCA\u2192DSC (enroll, ~10s)\u2026");
                            proveEnroll(dg1, sod, masterList, m);
                        }
                    } catch (Throwable wex) {
                        // Unlike read errors, this path returns at once: the chip already
                        // verified, so retrying would not change the witness.
                        Log.w("ONEBIT_COVERAGE", "witness: " + wex);
                        say("FAIL (closed): passport verified, but no credential could be sealed \u2014 " + wex);
                        return;
                    }

                    Log.i("ONEBIT_COVERAGE", "DSC: " + m.dscInfo + " | docType=" + m.documentCode);
                    // Clearing the fields fires the shared watcher, so the tap note goes back to
                    // asking for the document number.
                    runOnUiThread(() -> { docNo.setText(""); dob.setText(""); expiry.setText(""); });
                    // The done screen shows the age that was read, not a fixed 18+.
                    final boolean adult = Mrz.ageGte(m.dateOfBirth, today, 18);
                    runOnUiThread(() -> {
                        doneAge.setText(adult ? "Over 18 \u2014 verified" : "Under 18");
                        // INVISIBLE keeps the space the "18+" takes, so the layout does not shift
                        // when it is hidden.
                        doneSeal.setVisibility(adult ? View.VISIBLE : View.INVISIBLE);
                    });
                    showStage(STAGE_DONE);
                    return;   // success
                } catch (Exception e) {
                    // On the first two failures the link is closed, the thread waits 400 ms and
                    // reconnects. A failed reconnect becomes the new lastFail, and the next
                    // attempt's isConnected check tries connect() again.
                    lastFail = e;
                    Log.w("ONEBIT_READ", "read attempt " + attempt + " failed: " + e);
                    if (attempt < TRIES) {
                        say("Read hiccup (try " + attempt + "/" + TRIES + ") \u2014 keep the passport still\u2026");
                        try { dep.close(); } catch (Exception ig) {}
                        try { Thread.sleep(400); dep.connect(); } catch (Exception ce) { lastFail = ce; }
                    }
                }
            }
            // All attempts failed, translate the last error into guidance
            String s = String.valueOf(lastFail).toLowerCase();
            String why;
            // Any of these substrings in the last error points to a mismatch in the MRZ details;
            // everything else is treated as a positioning problem.
            if (s.contains("bac") || s.contains("6300") || s.contains("6982") || s.contains("access denied"))
                why = "double-check the document number, date of birth and expiry \u2014 they must match the passport exactly";
            else
                why = "keep the passport flat and still on the upper-center back of the phone";
            say("FAIL (closed) after " + TRIES + " tries \u2014 " + why + ".  [" + lastFail + "]");
        }).start();
    }

    /** Every .cer/.pem/.crt in assets/masterlist becomes a trusted CSCA anchor. */
    private List<X509Certificate> loadMasterList() throws Exception {
        // Returns an empty list when no matching file exists, which onTag treats as a closed
        // failure.
        List<X509Certificate> out = new ArrayList<>();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (String name : getAssets().list("masterlist")) {
            // The extension check is case-sensitive, so a file ending ".CER" is skipped.
            if (!(name.endsWith(".cer") || name.endsWith(".pem") || name.endsWith(".crt"))) continue;
            try (InputStream in = getAssets().open("masterlist/" + name)) {
                // generateCertificates returns every certificate in a file, so one file can add
                // several anchors.
                for (Certificate c : cf.generateCertificates(in)) out.add((X509Certificate) c);
            }
        }
        return out;
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns zero or less.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /**
     * The single progress channel for every thread: it always logs, then posts the display work to
     * the UI thread.
     */
    private void say(String s) {
        // Always mirror to the log.
        Log.i("ONEBIT_READ", s);
        // Visibility is checked when the posted runnable runs, so a showStage posted earlier from
        // the same thread is already applied.
        runOnUiThread(() -> {
            // Live progress streams into whichever screen is up: the verify screen shows it
            // big; otherwise a Toast. Never silent.
            if (verifyView.getVisibility() == View.VISIBLE) {
                status.setText(s);
                if (verifyMatrix != null) verifyMatrix.bump();
            } else {
                Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            }
        });
    }
}
