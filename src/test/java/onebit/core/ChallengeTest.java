package onebit.core;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.function.Consumer;

import org.junit.Test;

public class ChallengeTest {
    static final String NONCE = Base64.getEncoder().encodeToString(new byte[32]);

    /** A signed challenge JSON; edit changes it after signing. */
    static JsonObject signed(boolean personBound, Consumer<JsonObject> edit) throws Exception {
        KeyPair kp = Docs.key("secp256r1");
        byte[] spki = kp.getPublic().getEncoded();
        String id = Witness.hex(MessageDigest.getInstance("SHA-256").digest(spki));
        JsonObject o = JsonParser.parseString("{\"v\":1,\"nonce\":\"" + NONCE + "\",\"origin\":\"https://v.example:8443\","
                + "\"verifier_id\":\"" + id + "\",\"epoch\":\"2026-12-17-09\",\"policy\":{\"predicate\":\"age_gte\","
                + "\"value\":18,\"icao_root_min_version\":2,\"attestation\":{\"allowlist_url\":\"u\",\"allowlist_hash\":\"h\","
                + "\"tier\":\"B\"},\"mode_b_accepted\":true" + (personBound ? ",\"person_bound\":true" : "") + "}}")
                .getAsJsonObject();
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(Challenge.signedContent(NONCE, "https://v.example:8443", id, "2026-12-17-09", "age_gte", 18, 2, "B", true,
                personBound).getBytes(StandardCharsets.UTF_8));
        o.addProperty("sig", Base64.getEncoder().encodeToString(s.sign()));
        o.addProperty("spki", Base64.getEncoder().encodeToString(spki));
        edit.accept(o);
        return o;
    }

    static String refusal(Consumer<JsonObject> edit) throws Exception {
        try {
            Challenge.parse(signed(false, edit).toString());
        } catch (Challenge.RefusalException e) {
            return e.getMessage();
        }
        throw new AssertionError("accepted");
    }

    @Test
    public void parsesVerifiesAndDisplays() throws Exception {
        Challenge c = Challenge.parse(signed(false, o -> {}).toString());
        assertTrue(c.verifySig());
        assertEquals(18, c.value);
        assertFalse(c.personBound);
        assertEquals("https://v.example:8443 asks: age >= 18 (tier B, epoch 2026-12-17-09)", c.display());
        Challenge pb = Challenge.parse(signed(true, o -> {}).toString());
        assertTrue(pb.personBound);
        assertTrue(pb.verifySig());
        assertTrue(pb.signedContent().endsWith("\ntrue\ntrue"));
    }

    @Test
    public void verifySigRefusesTamperingAndForeignKeys() throws Exception {
        assertFalse(Challenge.parse(signed(false, o -> o.getAsJsonObject("policy").addProperty("value", 21)).toString()).verifySig());
        assertFalse(Challenge.parse(signed(true, o -> o.getAsJsonObject("policy").remove("person_bound")).toString()).verifySig());
        String other = Base64.getEncoder().encodeToString(Docs.key("secp256r1#2").getPublic().getEncoded());
        assertFalse(Challenge.parse(signed(false, o -> o.addProperty("spki", other)).toString()).verifySig());
        assertFalse(Challenge.parse(signed(false, o -> o.addProperty("sig", "!!")).toString()).verifySig());
    }

    @Test
    public void refusesMalformedChallenges() throws Exception {
        assertEquals("unknown key in top-level: x", refusal(o -> { o.addProperty("x", 1); o.remove("v"); }));
        assertEquals("missing key in top-level: v", refusal(o -> o.remove("v")));
        assertEquals("unsupported version", refusal(o -> o.addProperty("v", 2)));
        assertEquals("v must be an integer", refusal(o -> o.addProperty("v", 1.5)));
        assertEquals("nonce must be 32 bytes", refusal(o -> o.addProperty("nonce", "AAAA")));
        assertEquals("nonce not base64", refusal(o -> o.addProperty("nonce", "*")));
        assertEquals("origin must be a bare https origin", refusal(o -> o.addProperty("origin", "https://v.example/")));
        assertEquals("verifier_id must be spki sha256 hex",
                refusal(o -> o.addProperty("verifier_id", o.get("verifier_id").getAsString().toUpperCase())));
        assertEquals("epoch must be YYYY-MM-DD or YYYY-MM-DD-HH", refusal(o -> o.addProperty("epoch", "2026-1-1")));
        assertEquals("policy must be an object", refusal(o -> o.addProperty("policy", "x")));
        assertEquals("predicate not in grammar: age_lte", refusal(o -> o.getAsJsonObject("policy").addProperty("predicate", "age_lte")));
        assertEquals("value out of range", refusal(o -> o.getAsJsonObject("policy").addProperty("value", 121)));
        assertEquals("icao_root_min_version out of range",
                refusal(o -> o.getAsJsonObject("policy").addProperty("icao_root_min_version", 0)));
        assertEquals("unknown attestation tier",
                refusal(o -> o.getAsJsonObject("policy").getAsJsonObject("attestation").addProperty("tier", "C")));
        assertEquals("mode_b_accepted must be boolean", refusal(o -> o.getAsJsonObject("policy").addProperty("mode_b_accepted", "true")));
        assertEquals("person_bound must be boolean", refusal(o -> o.getAsJsonObject("policy").addProperty("person_bound", 1)));
        assertEquals("spki not base64", refusal(o -> o.addProperty("spki", "*")));
        assertEquals("not a JSON object", assertThrows(Challenge.RefusalException.class, () -> Challenge.parse("[1]")).getMessage());
    }
}
