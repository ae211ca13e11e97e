/*
 * Checks that Nullifier.ctx keeps its two parts apart (ab+c differs from a+bc), repeats its output
 * for equal input, and stays below P.
 */
package onebit.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class NullifierTest {
    @Test
    public void contextSeparatesItsPartsAndStaysInTheField() {
        assertNotEquals(Nullifier.ctx("ab", "c"), Nullifier.ctx("a", "bc"));
        assertEquals(Nullifier.ctx("app", "tx"), Nullifier.ctx("app", "tx"));
        assertTrue(Nullifier.ctx("app", "tx").compareTo(Nullifier.P) < 0);
    }
}
