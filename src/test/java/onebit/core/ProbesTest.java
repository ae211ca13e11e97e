/*
 * Runs each command-line probe through its main method and checks what it prints or the witness
 * files it writes. The checks cover sizes, limb counts, moduli, reduction constants and hash
 * offsets, and that values shared between two written files agree.
 */
package onebit.core;

import static onebit.core.Docs.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each command-line probe, run as its main, and what it writes. */
public class ProbesTest {
    /**
     * The rule gives every test a fresh directory, so files written by one probe never reach
     * another test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sodSizesPrintsTheSizes() throws Exception {
        String out = run(() -> SodSizes.main(new String[0]));
        // SHA-256 pads at least 9 bytes into 64-byte blocks: 93+9=102 bytes needs 2 blocks, and
        // 217+9=226 bytes needs 4.
        assertTrue(out, out.contains("DG1 bytes:        93  (2 SHA blocks)"));
        assertTrue(out, out.contains("eContent bytes:   217  (4 SHA blocks)"));
    }

    @Test
    public void spkiCheckCountsRsaCertificatesInTheTree() throws Exception {
        X509Certificate rsa = cert("CN=A", "CN=A", key("rsa2048").getPublic(), key("rsa2048").getPrivate(), "SHA256withRSA");
        X509Certificate ec = cert("CN=B", "CN=B", key("secp256r1").getPublic(), key("secp256r1").getPrivate(), "SHA256withECDSA");
        Path certs = tmp.newFile("certs.pem").toPath(), tree = tmp.newFile("tree.json").toPath();
        StringBuilder pem = new StringBuilder();
        for (X509Certificate c : List.of(rsa, ec))
            pem.append("-----BEGIN CERTIFICATE-----\n").append(Base64.getMimeEncoder().encodeToString(c.getEncoded()))
                    .append("\n-----END CERTIFICATE-----\n");
        Files.writeString(certs, pem);
        // The tree is keyed by the hex SHA-256 of the RSA certificate's encoded public key. So
        // exactly one of the two certificates is found, and the EC one is not counted as RSA.
        String hash = Witness.hex(MessageDigest.getInstance("SHA-256").digest(rsa.getPublicKey().getEncoded()));
        Files.writeString(tree, "{\"paths\":{\"" + hash + "\":{}}}");
        String out = run(() -> SpkiCheck.main(new String[] {certs.toString(), tree.toString()}));
        assertEquals("RSA<=4096 certs (Java/BC): 1 | found in tree: 1", out.trim());
    }

    @Test
    public void chainProbeWritesOneDscModulusIntoBothWitnesses() throws Exception {
        run(() -> ChainProbe.main(new String[0]), "dir", tmp.getRoot().toString());
        Path enroll = tmp.getRoot().toPath().resolve("enroll.toml"), present = tmp.getRoot().toPath().resolve("present.toml");
        BigInteger dsc = unlimb(toml(enroll, "dsc_modulus"));
        assertEquals(2048, dsc.bitLength());
        // The DSC modulus in the enrolment witness must be the same one that the presentation
        // witness holds.
        assertEquals(dsc, unlimb(toml(present, "modulus")));
        assertEquals(2048, toml(enroll, "dsc_tbs").size());
        assertEquals(List.of("18"), toml(present, "age_min"));
        assertEquals(14, Files.readAllLines(present).size());
    }

    @Test
    public void ecdsaProbeWritesALowSBrainpoolWitness() throws Exception {
        run(() -> EcdsaProbe.main(new String[0]), "dir", tmp.getRoot().toString());
        Path f = tmp.getRoot().toPath().resolve("enroll_ecdsa.toml");
        BigInteger s = new BigInteger(1, bytes(toml(f, "csca_sig_s")));
        // s must be at most half of this constant, the low-S form named in the test.
        assertTrue(s.compareTo(new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", 16).shiftRight(1)) <= 0);
        assertTrue(Integer.parseInt(toml(f, "dsc_modulus_off").get(0)) > 0);
    }

    @Test
    public void enrollProbeWritesProverToml() throws Exception {
        Path out = tmp.getRoot().toPath().resolve("Prover.toml");
        run(() -> EnrollProbe.main(new String[0]), "out", out.toString());
        BigInteger n = unlimb(toml(out, "csca_modulus"));
        assertEquals(4096, n.bitLength());
        // The redc field must equal floor(2^8198 / n), where 8198 is 2·4096+6. The same pattern
        // gives 4102 for a 2048-bit modulus and 12294 for 6144 bits below.
        assertEquals(BigInteger.ONE.shiftLeft(8198).divide(n), unlimb(toml(out, "csca_redc")));
        assertEquals(20, toml(out, "merkle_path").size());
    }

    @Test
    public void mdlEnrollProbeWritesFieldsAndTheTestMdl() throws Exception {
        Path dir = tmp.getRoot().toPath(), assets = dir.resolve("mdl");
        run(() -> MdlEnrollProbe.main(new String[0]), "dir", dir.toString(), "assets", assets.toString());
        List<String> fields = Files.readAllLines(dir.resolve("fields.txt"));
        assertEquals(List.of("19800101", "20300101"), fields.subList(0, 2));
        X509Certificate iaca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(assets.resolve("test_iaca.der"))));
        Mdl.MdlData mdl = Mdl.verify(Files.readAllBytes(assets.resolve("test_mdl.cbor")), List.of(iaca));
        // doc_hash is the SHA-256 of the MSO, read as an unsigned number and reduced mod
        // Nullifier.P. The TOML holds it as hex after a two-character prefix.
        assertEquals(new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(mdl.msoBytes)).mod(Nullifier.P),
                new BigInteger(toml(dir.resolve("Prover.toml"), "doc_hash").get(0).substring(2), 16));
    }

    @Test
    public void p384ProbeWrites48ByteFields() throws Exception {
        run(() -> P384Probe.main(new String[0]), "dir", tmp.getRoot().toString());
        Path f = tmp.getRoot().toPath().resolve("enroll_p384.toml");
        // P-384 coordinates and scalars are 48 bytes, so each of these fields holds one entry per
        // byte.
        assertEquals(48, toml(f, "csca_pubkey_x").size());
        assertEquals(48, toml(f, "csca_sig_s").size());
        assertEquals(List.of("341"), toml(f, "merkle_dirs"));
    }

    @Test
    public void pssProbeVerifiesAndWritesPresentationLimbs() throws Exception {
        Path out = tmp.getRoot().toPath().resolve("Prover.toml");
        assertTrue(run(() -> PssProbe.main(new String[0]), "out", out.toString()).contains("pssOk=true"));
        BigInteger n = unlimb(toml(out, "modulus"));
        assertEquals(BigInteger.ONE.shiftLeft(4102).divide(n), unlimb(toml(out, "redc")));
        assertEquals(18, toml(out, "sig").size());
        // k is written in decimal and must fit below the field modulus P.
        assertTrue(new BigInteger(toml(out, "k").get(0)).compareTo(Nullifier.P) < 0);
        // The SHA-256 of DG1 must appear at dg1_hash_off inside eContent, which ties the two
        // written byte arrays together.
        int off = Integer.parseInt(toml(out, "dg1_hash_off").get(0));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(bytes(toml(out, "dg1"))),
                Arrays.copyOfRange(bytes(toml(out, "econtent")), off, off + 32));
    }

    @Test
    public void rsa6144ProbeWrites52Limbs() throws Exception {
        run(() -> Rsa6144Probe.main(new String[0]), "dir", tmp.getRoot().toString());
        Path f = tmp.getRoot().toPath().resolve("enroll_rsa6144.toml");
        BigInteger n = unlimb(toml(f, "csca_modulus"));
        assertEquals(6144, n.bitLength());
        assertEquals(52, toml(f, "csca_sig").size());
        assertEquals(BigInteger.ONE.shiftLeft(12294).divide(n), unlimb(toml(f, "csca_redc")));
    }

    /**
     * Turns decimal strings into bytes. The cast keeps the low 8 bits, so "200" becomes -56 and
     * any value over 255 wraps.
     */
    static byte[] bytes(List<String> values) {
        byte[] b = new byte[values.size()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(values.get(i));
        return b;
    }
}
