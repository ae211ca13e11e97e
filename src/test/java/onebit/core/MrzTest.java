/*
 * Checks two-digit MRZ dates against a fixed reference day: which century is chosen, and where the
 * age and expiry limits fall.
 */
package onebit.core;

import static org.junit.Assert.*;

import java.time.DateTimeException;
import java.time.LocalDate;

import org.junit.Test;

public class MrzTest {
    static final LocalDate TODAY = LocalDate.of(2025, 6, 15);

    @Test
    public void resolvesAroundThePivot() {
        // The pivot sits ten years past the reference year: 35 still lands in this century, while
        // 36 falls back to the last one.
        assertEquals(LocalDate.of(2035, 1, 1), Mrz.resolve("350101", TODAY));
        assertEquals(LocalDate.of(1936, 1, 1), Mrz.resolve("360101", TODAY));
        assertThrows(DateTimeException.class, () -> Mrz.resolve("991301", TODAY));
        assertThrows(IllegalArgumentException.class, () -> Mrz.resolve("9913", TODAY));
    }

    @Test
    public void ageAndExpiryBoundaries() {
        // Age counts from the birthday itself: turning 18 on the reference day passes, and a
        // birthday one day later fails.
        assertTrue(Mrz.ageGte("070615", TODAY, 18));
        assertFalse(Mrz.ageGte("070616", TODAY, 18));
        assertTrue(Mrz.ageGte("300101", TODAY, 18));   // born 1930, not 2030
        assertTrue(Mrz.notExpired("250615", TODAY));
        assertFalse(Mrz.notExpired("250614", TODAY));
    }
}
