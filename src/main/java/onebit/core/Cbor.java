package onebit.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal CBOR (RFC 8949) encoder and decoder. The encoder covers uint, bstr, tstr, bool, array, map and tag, always with
 * definite lengths in their shortest form.
 */
public final class Cbor {

  private Cbor() {}

  /**
   * Writes a CBOR head in shortest form: the major type goes in the top three bits, then the value
   * inline if below 24, else in 1, 2, 4 or 8 big-endian bytes. For example head(0, 500) gives 0x19
   * 0x01 0xF4.
   */
  static byte[] head(int major, long value) {
    var out = new ByteArrayOutputStream();
    int m = major << 5;
    if (value < 24) out.write(m | (int) value);
    else if (value < 0x100) {
      out.write(m | 24);
      out.write((int) value);
    } else if (value < 0x10000) {
      out.write(m | 25);
      writeBigEndian(out, value, 2);
    } else if (value < 0x100000000L) {
      out.write(m | 26);
      writeBigEndian(out, value, 4);
    } else {
      out.write(m | 27);
      writeBigEndian(out, value, 8);
    }
    return out.toByteArray();
  }

  /**
   * Writes the low n bytes of value, most significant first. Higher bytes are dropped, so n must
   * cover the value.
   */
  static void writeBigEndian(ByteArrayOutputStream out, long value, int n) {
    for (int i = n - 1; i >= 0; i--) out.write((int) (value >> (8 * i)) & 0xff);
  }

  static byte[] cat(byte[]... parts) {
    var out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    return out.toByteArray();
  }

  /** Unsigned integer (major type 0). */
  public static byte[] uint(long value) {
    return head(0, value);
  }

  /** Byte string (major type 2). */
  public static byte[] bstr(byte[] bytes) {
    return cat(head(2, bytes.length), bytes);
  }

  /** Text string (major type 3). */
  public static byte[] tstr(String s) {
    byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
    return cat(head(3, utf8.length), utf8);
  }

  /** Boolean (major type 7). */
  public static byte[] bool(boolean b) {
    return new byte[] {(byte) (b ? 0xf5 : 0xf4)};
  }

  /** Semantic tag (e.g. tag 24 for an embedded CBOR data item). */
  public static byte[] tag(long tagNumber, byte[] content) {
    return cat(head(6, tagNumber), content);
  }

  /** Definite-length array (major type 4). */
  public static byte[] array(byte[]... items) {
    return cat(head(4, items.length), cat(items));
  }

  /** Definite-length map (major type 5). Caller provides pairs. */
  public static byte[] map(byte[]... kvPairs) {
    // The count in the head is pairs, not items. Four arguments give a map of two entries.
    if (kvPairs.length % 2 != 0) throw new IllegalArgumentException("odd kv");
    return cat(head(5, kvPairs.length / 2), cat(kvPairs));
  }

  // decode

  /** Decoded semantic tag: tag number {@code n} and its content {@code v}. */
  public static final class Tag {
    public final long n;
    public final Object v;

    public Tag(long n, Object v) {
      this.n = n;
      this.v = v;
    }
  }

  /** Cursor over a byte array: {@code p} advances past each decoded item. */
  public static final class Cur {
    public final byte[] b;
    public int p;

    Cur(byte[] b, int p) {
      this.b = b;
      this.p = p;
    }
  }

  /**
   * Decodes only the first item. Bytes after it are not read.
   */
  public static Object decode(byte[] data) {
    return read(new Cur(data, 0));
  }

  /**
   * Skips one item and returns its exact byte span. Hashing the bytes as they appeared catches a non-minimal length,
   * which re-encoding a decoded value cannot.
   */
  public static byte[] readSpan(Cur cur) {
    int start = cur.p;
    skip(cur);
    return Arrays.copyOfRange(cur.b, start, cur.p);
  }

  /** Returns {@code n} as an int if that many bytes remain after the cursor, else refuses the input. */
  private static int avail(Cur cur, long n) {
    // Compares against the bytes left before narrowing to int, so a 64-bit length cannot wrap. A
    // length with the top bit set reads as negative and is refused too.
    if (n < 0 || n > cur.b.length - cur.p) throw new IllegalStateException("length exceeds input");
    return (int) n;
  }

  static long len(Cur cur, int info) {
    if (info < 24) return info;
    // Infos 28 to 31 are refused, including 31, so indefinite lengths are never accepted.
    if (info > 27) throw new IllegalStateException("bad additional info " + info);
    int n = (info == 24) ? 1 : (info == 25) ? 2 : (info == 26) ? 4 : 8;
    avail(cur, n);
    long v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | (cur.b[cur.p++] & 0xff);
    return v;
  }

  public static Object read(Cur cur) {
    // At the end of input this array access throws ArrayIndexOutOfBoundsException, not
    // IllegalStateException.
    int b = cur.b[cur.p++] & 0xff;
    int major = b >> 5;
    int info = b & 0x1f;
    switch (major) {
      case 0:
        return len(cur, info);
      case 1:
        // Major type 1 stores -1 - n. For example 0x20 decodes to -1 and 0x38 0x63 to -100.
        return -1 - len(cur, info);
      case 2:
        {
          int n = avail(cur, len(cur, info));
          var v = Arrays.copyOfRange(cur.b, cur.p, cur.p + n);
          cur.p += n;
          return v;
        }
      case 3:
        {
          int n = avail(cur, len(cur, info));
          // Malformed UTF-8 is replaced, not refused, by the String constructor.
          var v = new String(cur.b, cur.p, n, StandardCharsets.UTF_8);
          cur.p += n;
          return v;
        }
      case 4:
        {
          long n = len(cur, info);
          // Every item takes at least one byte, so a count larger than the remaining input is
          // refused before the loop or the list can grow.
          avail(cur, n);
          List<Object> list = new ArrayList<>();
          for (long i = 0; i < n; i++) list.add(read(cur));
          return list;
        }
      case 5:
        {
          long n = len(cur, info);
          avail(cur, n);
          Map<Object, Object> map = new LinkedHashMap<>();
          // Keys go through norm, so a byte-string key and a text key with the same UTF-8 content
          // collide. With duplicate keys the later value wins and the first position is kept.
          for (long i = 0; i < n; i++) map.put(norm(read(cur)), read(cur));
          return map;
        }
      case 6:
        {
          long t = len(cur, info);
          return new Tag(t, read(cur));
        }
      case 7:
        {
          // Simple values other than false and true, and all floats, decode to null, the same as
          // CBOR null. Their payload bytes are still consumed so the cursor stays aligned.
          if (info == 20) return Boolean.FALSE;
          if (info == 21) return Boolean.TRUE;
          if (info == 22) return null;
          if (info == 24) {
            cur.p += avail(cur, 1);
            return null;
          }
          if (info == 25) {
            cur.p += avail(cur, 2);
            return null;
          }
          if (info == 26) {
            cur.p += avail(cur, 4);
            return null;
          }
          if (info == 27) {
            cur.p += avail(cur, 8);
            return null;
          }
          return null;
        }
      default:
        throw new IllegalStateException("bad major " + major);
    }
  }

  /** Map keys given as byte strings are read as UTF-8 text. */
  static Object norm(Object k) {
    // Keys that are not byte strings are returned unchanged.
    return (k instanceof byte[] bb) ? new String(bb, StandardCharsets.UTF_8) : k;
  }

  /**
   * Must consume exactly the bytes read consumes for the same item, or readSpan returns the wrong
   * span.
   */
  static void skip(Cur c) {
    int b = c.b[c.p++] & 0xff;
    int major = b >> 5;
    int info = b & 0x1f;
    if (major == 0 || major == 1) len(c, info);
    else if (major == 2 || major == 3) c.p += avail(c, len(c, info));
    else if (major == 4) {
      long n = len(c, info);
      avail(c, n);
      for (long i = 0; i < n; i++) skip(c);
    } else if (major == 5) {
      long n = len(c, info);
      avail(c, n);
      // A map of n pairs holds 2n items.
      for (long i = 0; i < 2 * n; i++) skip(c);
    } else if (major == 6) {
      len(c, info);
      skip(c);
    } else {
      if (info == 24) c.p += avail(c, 1);
      else if (info == 25) c.p += avail(c, 2);
      else if (info == 26) c.p += avail(c, 4);
      else if (info == 27) c.p += avail(c, 8);
    }
  }

}
