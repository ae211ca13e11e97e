package onebit.wallet;

import static onebit.wallet.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

import onebit.core.Challenge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    static final String ORIGIN = "https://verifier.example";

    /** A challenge signed as Challenge.signedContent says; extra is spliced into the top level. */
    static String challenge(String tier, boolean goodSig, String extra) throws Exception {
        // Each call makes a new P-256 key, so the verifier_id and spki differ on every challenge.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        byte[] spki = kp.getPublic().getEncoded(), nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        StringBuilder id = new StringBuilder();
        // verifier_id is the lowercase hex of the SHA-256 of the public key's DER encoding: 32
        // digest bytes give 64 hex characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(spki)) id.append(String.format("%02x", b));
        String n = Base64.getEncoder().encodeToString(nonce);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        // With goodSig false the signed content carries 21, while the JSON below still says 18.
        // Every other field matches, so only the signature check can fail.
        s.update(Challenge.signedContent(n, ORIGIN, id.toString(), "2026-12-17", "age_gte", goodSig ? 18 : 21, 1, tier, false)
                .getBytes(StandardCharsets.UTF_8));
        // extra is appended after the spki member and before the closing brace, so it must begin
        // with a comma, as in ",\"extra\":1".
        String json = "{\"v\":1,\"nonce\":\"" + n + "\",\"origin\":\"" + ORIGIN + "\",\"verifier_id\":\"" + id
                + "\",\"epoch\":\"2026-12-17\",\"policy\":{\"predicate\":\"age_gte\",\"value\":18,"
                + "\"icao_root_min_version\":1,\"attestation\":{\"allowlist_url\":\"" + ORIGIN + "/allow\","
                + "\"allowlist_hash\":\"00\",\"tier\":\"" + tier + "\"},\"mode_b_accepted\":false},"
                + "\"sig\":\"" + Base64.getEncoder().encodeToString(s.sign()) + "\",\"spki\":\""
                + Base64.getEncoder().encodeToString(spki) + "\"" + extra + "}";
        // The JSON travels in the c parameter as URL-safe Base64 of its UTF-8 bytes, without
        // padding.
        return "onebit://present?c=" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The proof handed to the verifier: its origin opened with #proof=. */
    static byte[] handedProof(MainActivity a) throws InterruptedException {
        // peek leaves the intent queued, so the getNextStartedActivity call on the next line still
        // receives it.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);   // the worker says PRESENTED first
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        String url = sent.getDataString();
        assertTrue(url, url.startsWith(ORIGIN + "/#proof="));
        // Decodes everything after the first '='. ORIGIN contains no '=', so that is the one in
        // "#proof=".
        return Base64.getUrlDecoder().decode(url.substring(url.indexOf('=') + 1));
    }

    @Test
    public void enrollMdlAtLaunch() throws Exception {
        MainActivity a = launch(link("onebit://enrollmdl"));
        // Also checks that the manifest resolves the enrollmdl link to MainActivity.
        assertEquals(MainActivity.class.getName(),
                a.getPackageManager().resolveActivity(link("onebit://enrollmdl"), 0).activityInfo.name);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing may be sealed until the user confirms the dialog.
        assertFalse(file("acred.bin").exists());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        said("mDL ENROLLED");
        // acred.bin is read with Seal.readFile and split on newlines; this enrollment yields six
        // lines.
        String[] acred = new String(Seal.readFile(file("acred.bin").toPath())).split("\n");
        assertEquals("19800101", acred[0]);
        assertEquals("20300101", acred[1]);
        assertEquals(6, acred.length);
    }

    @Test
    public void tierAPresentsTheEnrolledMdl() throws Exception {
        MainActivity a = launch(null);
        // Here the enroll link reaches the running activity through onNewIntent rather than at
        // launch.
        deepLink("onebit://enrollmdl");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        said("mDL ENROLLED");
        deepLink(challenge("A", true, ""));
        awaitStatus(a, "PRESENTED to " + ORIGIN);
        byte[] proof = handedProof(a);
        assertEquals(1, proof[3]);
    }

    @Test
    public void tierBPresentsThePassport() throws Exception {
        MainActivity a = launch(null);
        // The typed fields match the chip's MRZ, so BAC succeeds and the passport credential gets
        // sealed.
        tap(a, "L898902C3", "800101", "301231", PassportReadTest.mrz("L898902C3", "800101", "301231"));
        await(() -> text(a, "Done").isShown());
        deepLink(challenge("B", true, ""));
        awaitStatus(a, "PRESENTED to " + ORIGIN);
        assertTrue(status(a).contains("tier B"));
        handedProof(a);
    }

    @Test
    public void refusals() throws Exception {
        MainActivity a = launch(null);
        // No credential exists yet, but the first two challenges are refused for an unknown key
        // and a bad signature. Those checks therefore run before the credential lookup that
        // rejects the third, valid challenge.
        deepLink(challenge("A", true, ",\"extra\":1"));
        said("Refused: unknown key in top-level: extra");
        deepLink(challenge("A", false, ""));
        said("Refused: challenge signature does not verify");
        deepLink(challenge("A", true, ""));
        said("No credential sealed yet");
        deepLink("onebit://present");
        said("Deep link missing challenge.");
        // A single Base64 character cannot be decoded, so this link fails before any JSON parsing.
        deepLink("onebit://present?c=x");
        said("Deep link challenge is not valid Base64.");
        // None of these refusals opened the verifier's origin.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void benchpProvesTheRecursionCircuit() throws Exception {
        launch(link("onebit://benchp"));
        // said() returns the whole logged line, and the regex then requires a time in ms and a
        // proof of 292 bytes.
        assertTrue(said("NATIVE PROVE [recursion-775k] OK").matches(".*OK in \\d+ ms \\(proof 292 B\\)"));
    }
}
