/*
 * Checks MainActivity's passport screen with no chip involved. It covers the readiness note's
 * messages as the three MRZ fields are filled, the masking of those fields once Scan Passport is
 * pressed, and the long press on the PASSPORT label that shows and hides the attest button.
 */
package onebit.wallet;

import static onebit.wallet.Harness.*;
import static org.junit.Assert.*;

import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void readinessNoteFollowsTheFields() throws Exception {
        MainActivity a = launch(null);
        TextView note = text(a, "Enter the document number.");
        assertNotNull(note);
        typed(a, "Document number", "L898902C3");
        // Read as YYMMDD, 311280 has month 12 and day 80; it makes sense only in DDMMYY order,
        // which is what the note calls out.
        typed(a, "DOB YYMMDD", "311280");
        assertEquals("Date of birth: 311280 is not a real date. MRZ order is YYMMDD, not DDMMYY.", note.getText().toString());
        typed(a, "DOB YYMMDD", "800101");
        // Only four digits, so now that the DOB is valid the note switches to the expiry's length
        // message.
        typed(a, "Exp YYMMDD", "3012");
        assertEquals("Expiry: need 6 digits, YYMMDD (as printed in the MRZ).", note.getText().toString());
        typed(a, "Exp YYMMDD", "301231");
        assertTrue(note.getText().toString().startsWith("Ready"));
    }

    @Test
    public void scanHidesEveryField() throws Exception {
        MainActivity a = launch(null);
        TextView[] fields = {typed(a, "Document number", "L898902C3"), typed(a, "DOB YYMMDD", "800101"),
                typed(a, "Exp YYMMDD", "301231")};
        // A null transformation method means the text shows in plain form before the scan.
        for (TextView f : fields) assertNull(f.getTransformationMethod());
        text(a, "Scan Passport").performClick();
        for (TextView f : fields) assertTrue(f.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertNotNull(text(a, "Hold it to the back of your phone."));
    }

    @Test
    public void eyebrowLongPressTogglesTheDebugBox() throws Exception {
        MainActivity a = launch(null);
        TextView attest = text(a, "Attest device key (T3 demo)");
        assertFalse(attest.isShown());
        text(a, "\u25cf  PASSPORT").performLongClick();
        assertTrue(attest.isShown());
        // The same long press toggles, so a second press hides the button again.
        text(a, "\u25cf  PASSPORT").performLongClick();
        assertFalse(attest.isShown());
    }
}
