package com.fentevik.carservice.util.logging;

import java.nio.charset.Charset;

/**
 * Uppercase digits, indexed by nibble value 0 to 15.
 */
public class HexUtils {
  private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  /**
   * Format a byte array as a hex dump with offsets and an ASCII column.
   *
   * @param bytes An array of bytes.
   * @return String containing hex formatted byte array.
   */
  public static String hexDump(byte[] bytes) {
    return hexDump(bytes, 0, bytes.length);
  }
  public static String toHexCompact(byte[] bytes) {
    return toHex(bytes, 0, bytes.length);
  }
  public static String toHex(byte[] bytes) {
    return toHexCompact(bytes);
  }
  public static String toSpacedHex(byte[] bytes) {
    return toHexWithSeparator(bytes, 0, bytes.length, " ");
  }
  public static String hexDump(byte[] bytes, int offset, int length) {
    StringBuilder out = new StringBuilder();
    // Buffer for creating ASCII dump at end of line
    byte[] ascii = new byte[16];
    // Each line begins with the absolute array index as eight hex digits, so a dump starting at
    // offset 32 opens with 0x00000020.
    out.append("\n0x").append(intToHex(offset));
    int asciiOffset = 0;
    // For the length provided, iterate through the bytes.
    for (int i = offset; i < offset + length; i++) {
      // Every 16 bytes, start a new line with the offset in 0x00000000 format
      if (asciiOffset == 16) {
        out.append(" ");
        // Add the ASCII equivalent to the line
        for (int j = 0; j < 16; j++) {
          // Only bytes from 0x21 to 0x7D appear as characters in the ASCII column; every other
          // value shows as a dot.
          if (ascii[j] > 0x20 && ascii[j] < 0x7E) {
            out.append(new String(ascii, j, 1, Charset.defaultCharset()));
          } else {
            out.append(".");
          }
        }
        out.append("\n0x").append(intToHex(i));
        asciiOffset = 0;
      }
      // Add the byte to both the hex and ASCII parts of the line.
      byte b = bytes[i];
      // The byte is sign-extended when shifted, so the mask is needed: 0xAB shifts to 0xFFFFFFFA,
      // which masks to 0xA.
      out.append(" ").append(HEX_DIGITS[(b >>> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
      ascii[asciiOffset] = b;
      asciiOffset++;
    }
    // Fill in the remaining hex space, then the last line's ASCII column, full lines included.
    // Each missing byte would have taken three characters (" XX"), plus one separator space. For
    // a 10-byte last line this gives 6 * 3 + 1 = 19 spaces, and a full line gets the one space.
    int remaining = (16 - asciiOffset) * 3 + 1;
    for (int i = 0; i < remaining; i++) {
      out.append(" ");
    }
    for (int i = 0; i < asciiOffset; i++) {
      if (ascii[i] > 0x20 && ascii[i] < 0x7E) {
        out.append(new String(ascii, i, 1, Charset.defaultCharset()));
      } else {
        out.append(".");
      }
    }
    return out.toString();
  }

  public static String toHex(byte[] bytes, int offset, int length) {
    // Two characters per byte. The range must lie inside the array.
    char[] chars = new char[length * 2];
    int strIdx = 0;
    // For every byte in the provided range, grab the high nibble and low nibble
    for (int i = offset; i < offset + length; i++) {
      byte b = bytes[i];
      chars[strIdx++] = HEX_DIGITS[(b >>> 4) & 0x0F];
      chars[strIdx++] = HEX_DIGITS[b & 0x0F];
    }
    return new String(chars);
  }

  public static String intToHex(int value) {
    // Always eight digits, e.g. 16 gives "00000010".
    return toHexCompact(intToBytes(value));
  }

  public static byte[] intToBytes(int value) {
    byte[] bytes = new byte[4];
    // Big-endian: 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
    bytes[bytes.length - 1] = (byte) (value & 0xff);
    bytes[bytes.length - 2] = (byte) ((value >> 8) & 0xff);
    bytes[bytes.length - 3] = (byte) ((value >> 16) & 0xff);
    bytes[bytes.length - 4] = (byte) ((value >> 24) & 0xff);
    return bytes;
  }

  public static String toHexWithSeparator(byte[] bytes, int offset, int length, String separator) {
    StringBuilder builder = new StringBuilder();
    int end = offset + length;
    while (offset < end) {
      builder.append(String.format("%02X", bytes[offset]));
      // The separator goes only between bytes, with none trailing: "01 02 03".
      if (offset < end - 1) {
        builder.append(separator);
      }
      offset++;
    }
    return builder.toString();
  }

}
