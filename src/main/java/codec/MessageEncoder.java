/*
 * Encoding runs top-down: encode gives each message its own buffer, writeMessage finds its tagged
 * getters by reflection and sorts them, and writeField picks a wire type from the runtime class of
 * each value. Every path ends in the varint, length-delimited or little-endian fixed writers at
 * the bottom. A getter that throws stops the whole encoding with an IllegalStateException.
 */
package codec;

import encoding.FieldTag;
import encoding.NumberedEnum;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Writes a message object in protobuf wire format. Its fields are the public getters annotated with
 * {@link FieldTag}, written in field-number order. Values equal to their default (0, false, "",
 * empty bytes, null, an empty list) are left out; a nested message that is set is written even when
 * empty; the elements of a list are written each under the list's field number, empty ones included.
 */
public final class MessageEncoder {

  /**
   * Wire types go in the low three bits of every field key.
   */
  private static final int WIRE_VARINT = 0;
  private static final int WIRE_FIXED64 = 1;
  private static final int WIRE_LENGTH_DELIMITED = 2;
  private static final int WIRE_FIXED32 = 5;

  private MessageEncoder() {}

  public static byte[] encode(Object message) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeMessage(out, message);
    return out.toByteArray();
  }

  private static void writeMessage(ByteArrayOutputStream out, Object message) {
    List<Method> getters = new ArrayList<>();
    for (Method method : message.getClass().getMethods()) {
      if (method.isAnnotationPresent(FieldTag.class)) {
        getters.add(method);
      }
    }
    // getMethods returns methods in no fixed order, so this sort is what orders the output by
    // field number; two getters with the same tag are both written.
    Collections.sort(getters, (a, b) -> Integer.compare(tagOf(a), tagOf(b)));
    for (Method getter : getters) {
      Object value;
      try {
        value = getter.invoke(message);
      } catch (IllegalAccessException | InvocationTargetException e) {
        throw new IllegalStateException("Cannot read " + getter.getName(), e);
      }
      int tag = tagOf(getter);
      // A collection becomes one entry per element; an empty one writes nothing, and writeField
      // drops its null elements.
      if (value instanceof Collection) {
        for (Object element : (Collection<?>) value) {
          writeField(out, tag, element, false);
        }
      } else {
        writeField(out, tag, value, true);
      }
    }
  }

  private static int tagOf(Method getter) {
    return getter.getAnnotation(FieldTag.class).tag();
  }

  private static void writeField(
      ByteArrayOutputStream out, int tag, Object value, boolean skipDefault) {
    if (value == null) {
      return;
    }
    if (value instanceof NumberedEnum) {
      writeVarintField(out, tag, ((NumberedEnum) value).getNumber(), skipDefault);
    } else if (value instanceof Long || value instanceof Integer) {
      // Negative int values are sign-extended to 64 bits, as protobuf's int32 does.
      writeVarintField(out, tag, ((Number) value).longValue(), skipDefault);
    } else if (value instanceof Boolean) {
      writeVarintField(out, tag, (Boolean) value ? 1 : 0, skipDefault);
    } else if (value instanceof Double) {
      double d = (Double) value;
      // -0.0 compares equal to 0, so it is left out like 0; NaN is written.
      if (!skipDefault || d != 0) {
        writeKey(out, tag, WIRE_FIXED64);
        writeLittleEndian(out, Double.doubleToRawLongBits(d), 8);
      }
    } else if (value instanceof Float) {
      float f = (Float) value;
      if (!skipDefault || f != 0) {
        writeKey(out, tag, WIRE_FIXED32);
        writeLittleEndian(out, Float.floatToRawIntBits(f), 4);
      }
    } else if (value instanceof CharSequence) {
      writeBytesField(out, tag, value.toString().getBytes(StandardCharsets.UTF_8), skipDefault);
    } else if (value instanceof byte[]) {
      writeBytesField(out, tag, (byte[]) value, skipDefault);
    } else {
      // Any other type is taken as a nested message and encoded into its own buffer, because its
      // byte length must be known before the length prefix.
      writeBytesField(out, tag, encode(value), false);
    }
  }

  private static void writeVarintField(
      ByteArrayOutputStream out, int tag, long value, boolean skipDefault) {
    if (skipDefault && value == 0) {
      return;
    }
    writeKey(out, tag, WIRE_VARINT);
    writeVarint(out, value);
  }

  private static void writeBytesField(
      ByteArrayOutputStream out, int tag, byte[] bytes, boolean skipDefault) {
    if (skipDefault && bytes.length == 0) {
      return;
    }
    writeKey(out, tag, WIRE_LENGTH_DELIMITED);
    writeVarint(out, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  private static void writeKey(ByteArrayOutputStream out, int tag, int wireType) {
    // The long cast keeps a large tag from overflowing; e.g. tag 1 with wire type 2 gives (1 << 3)
    // | 2 = 10, one byte 0x0A.
    writeVarint(out, ((long) tag << 3) | wireType);
  }

  private static void writeVarint(ByteArrayOutputStream out, long value) {
    // Seven bits per byte, low group first, high bit set on all but the last: 300 gives 0xAC then
    // 0x02. The unsigned shift also ends the loop for a negative value, after ten bytes.
    while ((value & ~0x7FL) != 0) {
      out.write((int) ((value & 0x7F) | 0x80));
      value >>>= 7;
    }
    out.write((int) value);
  }

  private static void writeLittleEndian(ByteArrayOutputStream out, long value, int byteCount) {
    for (int i = 0; i < byteCount; i++) {
      // Lowest byte first: the double 1.0, bits 0x3FF0000000000000, comes out as six zero bytes,
      // then 0xF0, then 0x3F.
      out.write((int) (value >>> (8 * i)) & 0xFF);
    }
  }
}
