package onebit.core;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Spend-binding context: {@code ctx} = SHA-256(appId ++ 0x00 ++ txHash) mod p. */
public final class Nullifier {
  /** BN254 scalar-field modulus. */
  public static final BigInteger P =
      new BigInteger("21888242871839275222246405745257275088548364400416034343698204186575808495617");

  /** ctx = SHA-256(appId ++ 0x00 ++ txHash) mod p. */
  public static BigInteger ctx(String appId, String txHash) {
    try {
      var md = MessageDigest.getInstance("SHA-256");
      md.update(appId.getBytes(StandardCharsets.UTF_8));
      // The zero separator keeps ("ab","c") apart from ("a","bc"), unless appId itself contains a
      // NUL character.
      md.update((byte) 0);
      md.update(txHash.getBytes(StandardCharsets.UTF_8));
      // Read as unsigned, so the result always lies in [0, P).
      return new BigInteger(1, md.digest()).mod(P);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private Nullifier() {}
}
