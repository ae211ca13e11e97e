package onebit.core;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/** Prover.toml helpers for the CMS probes (PssProbe): TOML text in the presentation layout. */
public final class CmsProbe {
    private static final SecureRandom RND = new SecureRandom();

    /** A TOML array of the unsigned byte values. */
    static String bytes(byte[] b) { return ChainProbe.bytes(b); }

    /** Zero-pads b to len bytes; a longer b throws. */
    static byte[] pad(byte[] b, int len) { return Witness.pad(b, len); }

    /** First index of needle in hay, or -1. */
    static int indexOf(byte[] hay, byte[] needle) { return Witness.indexOf(hay, needle); }

    /** A TOML array of 18 decimal 120-bit limbs, least significant first (the presentation layout). */
    static String limbs(BigInteger v) {
        List<String> w = new ArrayList<>();
        Witness.limbs(w, v);
        return "[\"" + String.join("\", \"", w) + "\"]";
    }

    /** A random field element below the BN254 scalar modulus, in decimal. */
    static String randField() { return new BigInteger(250, RND).mod(Nullifier.P).toString(); }

    private CmsProbe() {}
}
