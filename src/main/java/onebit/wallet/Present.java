package onebit.wallet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import onebit.core.Challenge;
import onebit.core.Nullifier;

/** Answers a verifier's signed challenge with a proof over the sealed credential, then hands it to the verifier. */
final class Present {
    private final Activity activity;
    private final Consumer<String> say;
    private final Runnable showVerify;

    Present(Activity activity, Consumer<String> say, Runnable showVerify) {
        this.activity = activity;
        this.say = say;
        this.showVerify = showVerify;
    }

    void start(String challengeJson) {
        new Thread(() -> {
            try { present(challengeJson); }
            catch (Throwable t) { say.accept("Present failed: " + t); }
        }).start();
    }

    private void present(String json) throws Exception {
        Challenge ch;
        try { ch = Challenge.parse(json); }
        catch (Challenge.RefusalException e) { say.accept("Refused: " + e.getMessage()); return; }
        if (!ch.verifySig()) { say.accept("Refused: challenge signature does not verify"); return; }
        showVerify.run();
        say.accept(ch.display());

        File files = activity.getFilesDir();
        List<String> inputs;
        String circuit;
        if (ch.attestationTier.equals("A")) {
            // Tier A: the amortized credential, sealed as six lines.
            File acred = new File(files, "acred.bin");
            if (!acred.exists()) { say.accept("No credential sealed yet \u2014 scan a passport or enroll an mDL first."); return; }
            inputs = lines(Seal.readFile(acred.toPath()));
            File type = new File(files, "credtype.txt");
            String credtype = type.exists() ? Files.readString(type.toPath()).trim() : "bool";
            circuit = "zk/present_" + credtype + ".json";
        } else {
            // Tier B: the passport's full witness, then the device secret k.
            File docwit = new File(files, "docwit.txt");
            String kB64 = activity.getSharedPreferences("cred", Activity.MODE_PRIVATE).getString("k", null);
            if (!docwit.exists() || kB64 == null) { say.accept("No passport credential sealed yet \u2014 scan a passport first."); return; }
            inputs = lines(Seal.readFile(docwit.toPath()));
            inputs.add(new String(Seal.unwrap(Base64.decode(kB64, Base64.NO_WRAP)), StandardCharsets.UTF_8));
            circuit = "zk/" + Files.readString(new File(files, "presalg.txt").toPath()).trim() + ".json";
        }
        inputs.add(Nullifier.ctx(ch.verifierId, java.util.Base64.getEncoder().encodeToString(ch.nonce)).toString());
        inputs.add(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        inputs.add(String.valueOf(ch.value));

        File srs = new File(activity.getExternalFilesDir(null), "g1_big.dat");
        if (!srs.exists()) { say.accept("Cannot present: missing SRS g1_big.dat"); return; }
        if (NativeProver.loadError != null) { say.accept("Cannot present: native prover failed to load: " + NativeProver.loadError); return; }
        String circuitJson;
        try (InputStream in = activity.getAssets().open(circuit)) {
            circuitJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        long t0 = System.currentTimeMillis();
        byte[] out = NativeProver.prove(circuitJson, String.join("\n", inputs), srs.getAbsolutePath(), false);
        say.accept("PRESENTED to " + ch.origin + " \u2014 tier " + ch.attestationTier + ", proof " + out.length
                + " B in " + (System.currentTimeMillis() - t0) + " ms.");
        String proof = Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ch.origin + "/#proof=" + proof)));
    }

    private static List<String> lines(byte[] sealed) {
        return new ArrayList<>(Arrays.asList(new String(sealed, StandardCharsets.UTF_8).split("\n")));
    }
}
