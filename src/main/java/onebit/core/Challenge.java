/*
 * Parses a verifier's challenge JSON into an object of final fields, refusing anything outside a
 * fixed schema, and rebuilds the exact text the verifier signed so that the signature can be
 * checked. parse walks the top level and the nested policy and attestation objects, checks each
 * value's JSON type and range through the asString, asInt and asObject helpers, and throws
 * RefusalException on the first problem. verifySig is a separate call: it first ties verifier_id
 * to the SHA-256 of the supplied key, then checks an ECDSA signature over signedContent. display
 * gives a one-line human summary.
 */
package onebit.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Set;

/**
 * A verifier's challenge, parsed from untrusted JSON: unknown keys, missing keys and out-of-range values are refusals.
 * Parsing does not verify the signature; see {@link #verifySig()}.
 */
public final class Challenge {

  /** The accepted predicates. */
  public static final Set<String> GRAMMAR = Set.of("age_gte");

  /**
   * Exactly 32 bytes after base64 decoding.
   */
  public final byte[] nonce;

  public final String origin, verifierId, epoch, predicate, attestationTier;
  /**
   * parse enforces that value lies in 1 to 120 and that icaoRootMinVersion is at least 1.
   */
  public final int value, icaoRootMinVersion;
  public final boolean modeBAccepted;
  /** Optional policy flag; false when absent. */
  public final boolean personBound;

  /** Base64 ECDSA signature over {@link #signedContent()}. */
  public final String sig;

  /** SubjectPublicKeyInfo DER of the EC key that signed this challenge (its SHA-256 is verifier_id). */
  public final byte[] spki;

  /**
   * Checks run in a fixed order and stop at the first failure, so the message names only the first
   * problem found. Any parser failure, including a top-level array or primitive, becomes the same
   * generic refusal.
   */
  public static Challenge parse(String json) throws RefusalException {
    JsonObject o;
    try {
      o = JsonParser.parseString(json).getAsJsonObject();
    } catch (Exception e) {
      throw new RefusalException("not a JSON object");
    }
    // Refuses keys outside the set as well as absent ones, so a misspelled key causes a refusal
    // rather than being ignored.
    requireKeys(
        o, Set.of("v", "nonce", "origin", "verifier_id", "epoch", "policy", "sig", "spki"), "top-level");
    // asInt refuses fractions, so 1.0 passes but 1.5 does not.
    if (asInt(o, "v") != 1) throw new RefusalException("unsupported version");

    byte[] nonce;
    try {
      nonce = Base64.getDecoder().decode(asString(o, "nonce"));
    } catch (IllegalArgumentException e) {
      throw new RefusalException("nonce not base64");
    }
    if (nonce.length != 32) throw new RefusalException("nonce must be 32 bytes");

    String origin = asString(o, "origin");
    if (!origin.matches("https://[a-z0-9.-]+(:[0-9]+)?"))
      throw new RefusalException("origin must be a bare https origin");

    String verifierId = asString(o, "verifier_id");
    if (!verifierId.matches("[0-9a-f]{64}"))
      throw new RefusalException("verifier_id must be spki sha256 hex");

    String epoch = asString(o, "epoch");
    // Checks the digit layout only; the numbers are not validated as a calendar date or hour.
    if (!epoch.matches("\\d{4}-\\d{2}-\\d{2}(-\\d{2})?"))
      throw new RefusalException("epoch must be YYYY-MM-DD or YYYY-MM-DD-HH");

    JsonObject policy = asObject(o, "policy");
    // person_bound is the only optional key here; the other five must be present.
    requireKeys(
        policy,
        Set.of("predicate", "value", "icao_root_min_version", "attestation", "mode_b_accepted"),
        Set.of("person_bound"),
        "policy");
    String predicate = asString(policy, "predicate");
    if (!GRAMMAR.contains(predicate))
      throw new RefusalException("predicate not in grammar: " + predicate);
    int value = asInt(policy, "value");
    if (value < 1 || value > 120) throw new RefusalException("value out of range");
    int icaoRootMinVersion = asInt(policy, "icao_root_min_version");
    if (icaoRootMinVersion < 1) throw new RefusalException("icao_root_min_version out of range");
    JsonObject att = asObject(policy, "attestation");
    requireKeys(att, Set.of("allowlist_url", "allowlist_hash", "tier"), "attestation");
    // These two are only type-checked; their values are not stored.
    asString(att, "allowlist_url");
    asString(att, "allowlist_hash");
    String tier = asString(att, "tier");
    if (!tier.equals("A") && !tier.equals("B")) throw new RefusalException("unknown attestation tier");
    // requireKeys has already ensured presence. The instanceof test also refuses a JSON null,
    // which Gson does not represent as a JsonPrimitive.
    JsonElement modeB = policy.get("mode_b_accepted");
    if (!(modeB instanceof JsonPrimitive) || !((JsonPrimitive) modeB).isBoolean())
      throw new RefusalException("mode_b_accepted must be boolean");
    boolean personBound = false;
    if (policy.has("person_bound")) {
      JsonElement pb = policy.get("person_bound");
      if (!(pb instanceof JsonPrimitive) || !((JsonPrimitive) pb).isBoolean())
        throw new RefusalException("person_bound must be boolean");
      personBound = pb.getAsBoolean();
    }

    byte[] spki;
    try {
      // The key bytes are not parsed here; a malformed key shows up only as verifySig returning
      // false.
      spki = Base64.getDecoder().decode(asString(o, "spki"));
    } catch (IllegalArgumentException e) {
      throw new RefusalException("spki not base64");
    }
    return new Challenge(
        nonce, origin, verifierId, epoch, predicate, value, icaoRootMinVersion, tier,
        modeB.getAsBoolean(), personBound, asString(o, "sig"), spki);
  }

  /** Human-readable summary of what the verifier asks. */
  public String display() {
    // For age_gte with value 18, this yields "age >= 18".
    String human = predicate.replace("_gte", " >= ");
    return origin + " asks: " + human + value + " (tier " + attestationTier + ", epoch " + epoch + ")";
  }

  private static void requireKeys(JsonObject o, Set<String> required, String where) throws RefusalException {
    requireKeys(o, required, Set.of(), where);
  }

  private static void requireKeys(JsonObject o, Set<String> required, Set<String> optional, String where)
      throws RefusalException {
    // Unknown keys are checked first, so an object with both an unknown and a missing key reports
    // the unknown one.
    for (var k : o.entrySet()) {
      if (!required.contains(k.getKey()) && !optional.contains(k.getKey()))
        throw new RefusalException("unknown key in " + where + ": " + k.getKey());
    }
    for (String k : required) {
      if (!o.has(k)) throw new RefusalException("missing key in " + where + ": " + k);
    }
  }

  private static String asString(JsonObject o, String k) throws RefusalException {
    var e = o.get(k);
    // A missing key gives null, which fails the instanceof test, so absence and wrong type share
    // this refusal.
    if (!(e instanceof JsonPrimitive) || !((JsonPrimitive) e).isString())
      throw new RefusalException(k + " must be a string");
    return e.getAsString();
  }

  private static int asInt(JsonObject o, String k) throws RefusalException {
    var e = o.get(k);
    if (!(e instanceof JsonPrimitive) || !((JsonPrimitive) e).isNumber())
      throw new RefusalException(k + " must be a number");
    // Numbers are read as doubles and accepted only if they survive an int cast unchanged. Both
    // 18.5 and 3e9 are refused, the latter because the cast saturates at Integer.MAX_VALUE.
    double d = e.getAsDouble();
    if (d != (int) d) throw new RefusalException(k + " must be an integer");
    return (int) d;
  }

  private static JsonObject asObject(JsonObject o, String k) throws RefusalException {
    var e = o.get(k);
    if (e == null || !e.isJsonObject()) throw new RefusalException(k + " must be an object");
    return e.getAsJsonObject();
  }

  /** The signed content with person_bound false. */
  public static String signedContent(
      String nonceB64,
      String origin,
      String verifierId,
      String epoch,
      String predicate,
      int value,
      int icaoRootMinVersion,
      String tier,
      boolean modeBAccepted) {
    return signedContent(nonceB64, origin, verifierId, epoch, predicate, value, icaoRootMinVersion, tier, modeBAccepted, false);
  }

  /**
   * The canonical text that is signed: a version line followed by each field on its own line. {@code person_bound} is
   * appended only when true, so a challenge without it has the same signed content as before the field existed.
   */
  public static String signedContent(
      String nonceB64,
      String origin,
      String verifierId,
      String epoch,
      String predicate,
      int value,
      int icaoRootMinVersion,
      String tier,
      boolean modeBAccepted,
      boolean personBound) {
    // Fields are joined with single newlines, value prints in decimal and modeBAccepted as true or
    // false, so any change to order or formatting breaks every existing signature.
    String base = "onebit-challenge-v1\n" + nonceB64 + "\n" + origin + "\n" + verifierId + "\n" + epoch + "\n"
        + predicate + "\n" + value + "\n" + icaoRootMinVersion + "\n" + tier + "\n" + modeBAccepted;
    return personBound ? base + "\n" + personBound : base;
  }

  public String signedContent() {
    // The nonce is re-encoded from its decoded bytes with the standard padded alphabet, so the
    // signed text uses that form rather than the string as received.
    return signedContent(
        Base64.getEncoder().encodeToString(nonce),
        origin, verifierId, epoch, predicate, value, icaoRootMinVersion, attestationTier, modeBAccepted, personBound);
  }

  /** Verifies the signature and that {verifier_id} really is the hash of the key it arrived with. */
  public boolean verifySig() {
    try {
      // Character.forDigit yields lowercase hex, matching the lowercase form that parse requires
      // of verifierId.
      var spkiHash = MessageDigest.getInstance("SHA-256").digest(spki);
      var hex = new StringBuilder(64);
      for (byte x : spkiHash) {
        hex.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
      }
      // The hash check runs before any key parsing, so a key that does not match verifier_id is
      // rejected without being decoded.
      if (!hex.toString().equals(verifierId)) return false;
      PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
      var s = Signature.getInstance("SHA256withECDSA");
      s.initVerify(key);
      s.update(signedContent().getBytes(StandardCharsets.UTF_8));
      return s.verify(Base64.getDecoder().decode(sig));
    } catch (Exception e) {
      // Any failure, including a non-EC key, malformed SPKI or a signature that is not base64, is
      // reported as false rather than thrown.
      return false;
    }
  }

  /**
   * A checked exception whose message names the offending key or rule.
   */
  public static final class RefusalException extends Exception {
    public RefusalException(String m) {
      super(m);
    }
  }

  /**
   * Only parse calls this, so every instance has passed its checks; the arrays are stored as
   * given.
   */
  private Challenge(
      byte[] nonce,
      String origin,
      String verifierId,
      String epoch,
      String predicate,
      int value,
      int icaoRootMinVersion,
      String attestationTier,
      boolean modeBAccepted,
      boolean personBound,
      String sig,
      byte[] spki) {
    this.nonce = nonce;
    this.origin = origin;
    this.verifierId = verifierId;
    this.epoch = epoch;
    this.predicate = predicate;
    this.value = value;
    this.icaoRootMinVersion = icaoRootMinVersion;
    this.attestationTier = attestationTier;
    this.modeBAccepted = modeBAccepted;
    this.personBound = personBound;
    this.sig = sig;
    this.spki = spki;
  }
}
