/*
 * Reads simulated passports through the PassportChip shadow and checks what MainActivity seals
 * afterwards. It covers the credential files, the age flag on the first line of acred.bin, the
 * presentation algorithm picked from the DSC's key type, and the optional enrollment proof. It
 * also covers failures for a wrong MRZ, an unsupported curve and fields that are not ready. mrz()
 * builds the chip's MRZ, and read() taps, waits for the Done button, and asserts the shared
 * postconditions before returning acred.bin's lines.
 */
package onebit.wallet;

import static onebit.wallet.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.sf.scuba.data.Gender;

import onebit.stubs.PassportChip;

import org.jmrtd.lds.icao.MRZInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PassportReadTest {
    static MRZInfo mrz(String doc, String dob, String exp) {
        // Name, nationality and gender are fixed; only the document number and the two dates vary
        // between tests.
        return new MRZInfo("P", "UTO", "DOE", "JOHN", doc, "UTO", dob, Gender.MALE, exp, "");
    }

    /** Reads a passport with a good MRZ and returns the sealed amortized credential's lines. */
    private String[] read(MainActivity a, String dob) throws Exception {
        return read(a, dob, mrz("L898902C3", dob, "301231"));
    }

    /** As read(a, dob), with this chip on the reader (null: the one already there). */
    private String[] read(MainActivity a, String dob, MRZInfo chip) throws Exception {
        // The typed document number and expiry match the chip's, so BAC succeeds exactly when the
        // typed DOB matches.
        tap(a, "L898902C3", dob, "301231", chip);
        await(() -> text(a, "Done").isShown());
        assertEquals("", typed(a, "Document number", null).getText().toString());
        // After sealing, the "cred" preferences must hold an entry under key k.
        assertNotNull(a.getSharedPreferences("cred", Context.MODE_PRIVATE).getString("k", null));
        for (String f : new String[] {"docwit.txt", "presalg.txt", "acred.bin", "credtype.txt"})
            assertTrue(f, file(f).exists());
        return new String(Seal.readFile(file("acred.bin").toPath())).split("\n");
    }

    @Test
    public void goodMrzSealsAnAdultCredential() throws Exception {
        MainActivity a = launch(null);
        String[] acred = read(a, "800101");
        assertEquals(6, acred.length);
        // The first line is "1" for an adult here and "0" for the minor below.
        assertEquals("1", acred[0]);
        assertEquals("mono_faithful", Files.readString(file("presalg.txt").toPath()));
        assertTrue(text(a, "Over 18 \u2014 verified").isShown());
        text(a, "Done").performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void minorIsSealedAsUnder18() throws Exception {
        // A date 17 years back keeps the holder under 18 whatever today's date is.
        String dob = LocalDate.now().minusYears(17).format(DateTimeFormatter.ofPattern("yyMMdd"));
        MainActivity a = launch(null);
        assertEquals("0", read(a, dob)[0]);
        assertNull(text(a, "Over 18 \u2014 verified"));
        assertTrue(text(a, "Under 18").isShown());
    }

    @Test
    public void holderBornNinetyYearsAgoIsSealedAsAdult() throws Exception {
        // The two-digit year of a date 90 years back could also be read as a future year; the test
        // expects the app to still seal an adult.
        String dob = LocalDate.now().minusYears(90).format(DateTimeFormatter.ofPattern("yyMMdd"));
        MainActivity a = launch(null);
        assertEquals("1", read(a, dob)[0]);
        assertTrue(text(a, "Over 18 \u2014 verified").isShown());
    }

    @Test
    public void ecSignedPassportSealsTheEcdsaWitness() throws Exception {
        MainActivity a = launch(null);
        // Inserted before the tap, and read() is given null, so this P-256 DSC chip stays on the
        // reader and yields the ECDSA variant.
        PassportChip.insert(mrz("L898902C3", "800101", "301231"), "secp256r1");
        read(a, "800101", null);
        assertEquals("mono_faithful_ecdsa", Files.readString(file("presalg.txt").toPath()));
    }

    @Test
    public void unsupportedDscFailsWithoutSealing() throws Exception {
        MainActivity a = launch(null);
        // With a P-384 DSC the passport still verifies, but nothing is sealed: no Done button and
        // no docwit.txt.
        PassportChip.insert(mrz("L898902C3", "800101", "301231"), "secp384r1");
        tap(a, "L898902C3", "800101", "301231", null);
        awaitStatus(a, "FAIL (closed): passport verified, but no credential could be sealed");
        assertFalse(text(a, "Done").isShown());
        assertFalse(file("docwit.txt").exists());
    }

    @Test
    public void faithfulModeProvesTheCscaToDscEnrollment() throws Exception {
        MainActivity a = launch(null);
        // With an empty file named faithful in the files dir, a read must also leave
        // enrollproof.bin, and enrollalg.txt holding rsa4096.
        Files.write(file("faithful").toPath(), new byte[0]);
        read(a, "800101");
        assertTrue(file("enrollproof.bin").exists());
        assertEquals("rsa4096", Files.readString(file("enrollalg.txt").toPath()));
    }

    @Test
    public void wrongMrzFailsAfterThreeTries() throws Exception {
        MainActivity a = launch(null);
        // The typed DOB is one day off the chip's, so the BAC keys differ and the chip answers
        // 6300; the app gives up after three attempts.
        tap(a, "L898902C3", "800102", "301231", mrz("L898902C3", "800101", "301231"));
        awaitStatus(a, "FAIL (closed) after 3 tries");
        assertTrue(status(a), status(a).contains("double-check the document number, date of birth and expiry"));
    }

    @Test
    public void tagIsRefusedUntilTheFieldsAreReady() throws Exception {
        MainActivity a = launch(null);
        // 311301 has month 13, so the tag is turned away with a toast before any reading, and
        // nothing is sealed.
        tap(a, "L898902C3", "311301", "301231", mrz("L898902C3", "800101", "301231"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Tag seen, but: Date of birth"));
        assertFalse(file("acred.bin").exists());
    }
}
