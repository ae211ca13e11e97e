package onebit.core;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CborTest {
    @Test
    public void encodesAndDecodesEachType() {
        byte[] enc = Cbor.map(
                Cbor.tstr("n"), Cbor.uint(500),
                Cbor.tstr("neg"), Cbor.head(1, 99),
                Cbor.bstr(new byte[] {'b'}), Cbor.array(Cbor.bool(true), Cbor.bool(false), Cbor.bstr(new byte[] {1, 2})),
                Cbor.uint(24), Cbor.tag(1004, Cbor.tstr("1980-01-01")));
        assertArrayEquals(new byte[] {0x19, 0x01, (byte) 0xF4}, Cbor.uint(500));
        Map<?, ?> m = (Map<?, ?>) Cbor.decode(enc);
        assertEquals(500L, m.get("n"));
        assertEquals(-100L, m.get("neg"));
        List<?> arr = (List<?>) m.get("b");                   // byte-string key read as text
        assertEquals(List.of(true, false), arr.subList(0, 2));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) arr.get(2));
        Cbor.Tag t = (Cbor.Tag) m.get(24L);
        assertEquals(1004, t.n);
        assertEquals("1980-01-01", t.v);
        assertArrayEquals(new byte[] {0x1b, 0, 0, 0, 1, 0, 0, 0, 0}, Cbor.uint(1L << 32));
    }

    @Test
    public void readSpanKeepsTheBytesAsTheyCame() {
        // A non-minimal length (0x18 0x01) for uint 1, then a map: each span is exactly its item.
        byte[] data = {0x18, 0x01, (byte) 0xA1, 0x61, 'k', (byte) 0xF9, 0x3C, 0x00, 0x07};
        Cbor.Cur cur = new Cbor.Cur(data, 0);
        assertArrayEquals(new byte[] {0x18, 0x01}, Cbor.readSpan(cur));
        assertArrayEquals(new byte[] {(byte) 0xA1, 0x61, 'k', (byte) 0xF9, 0x3C, 0x00}, Cbor.readSpan(cur));
        assertEquals(7L, Cbor.read(cur));
        assertNull(Cbor.decode(new byte[] {(byte) 0xF9, 0x3C, 0x00}));   // a float reads as null
    }

    @Test
    public void refusesTruncatedAndIndefiniteInput() {
        byte[][] bad = {
            {0x45, 1, 2},                                // bstr of 5 with 2 bytes
            {0x1A, 0, 1},                                // uint with a cut 4-byte length
            {(byte) 0x9F, 1, (byte) 0xFF},               // indefinite array
            {0x5F, 0x41, 1, (byte) 0xFF},                // indefinite bstr
            {(byte) 0x9B, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0},   // array count past the input (negative as long)
            {(byte) 0xBA, 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF},  // map count past the input
        };
        for (byte[] b : bad) {
            try {
                Cbor.decode(b);
                fail("accepted " + java.util.Arrays.toString(b));
            } catch (IllegalStateException expected) {
            }
            try {
                Cbor.readSpan(new Cbor.Cur(b, 0));
                fail("span of " + java.util.Arrays.toString(b));
            } catch (IllegalStateException expected) {
            }
        }
    }
}
