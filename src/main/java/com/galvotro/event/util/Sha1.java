/*
 * Computes SHA-1 digests of byte arrays or ByteStrings and renders a 20-byte digest as 40
 * lowercase hex characters. Both hash methods get their MessageDigest from sha1(), which creates
 * one per thread and resets it on reuse.
 */
package com.galvotro.event.util;

import com.google.protobuf.ByteString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {

  /**
   * Holds one digest per thread, because a MessageDigest keeps internal state between update and
   * digest calls.
   */
  private static final ThreadLocal<MessageDigest> sha1Local = new ThreadLocal<>();

  /**
   * Hex digit table that maps a 4-bit value (0-15) to its hex character.
   */
  private static final char[] hexits = new char[] {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };

  /**
   * Hash the given bytes.
   */
  public static byte[] hash(byte[] input) {
    return sha1().digest(input);
  }

  /**
   * Hash the given ByteString.
   */
  public static byte[] hash(ByteString input) {
    MessageDigest sha1 = sha1();
    sha1.update(input.asReadOnlyByteBuffer());
    return sha1.digest();
  }

  /**
   * Generate a hex representation for a given 20-byte hash.
   */
  public static String asHex(byte[] hash) {
    if (hash == null) {
      throw new NullPointerException("null hash");
    }
    if (hash.length != 20) {
      throw new IllegalArgumentException("expected hash length to be 20 (was " + hash.length + ")");
    }


    char[] chars = new char[40];
    for (int i = 0; i < 20; i++) {
      // Masking turns a signed byte such as -1 into 255, so both shifts below index 0-15.
      int v = hash[i] & 0xFF;
      int j = i * 2;
      chars[j] = hexits[v >>> 4];
      chars[j + 1] = hexits[v & 0xF];
    }

    return String.valueOf(chars);
  }

  static MessageDigest sha1() {
    MessageDigest sha1 = sha1Local.get();
    if (sha1 == null) {
      sha1 = digest("SHA-1");
      sha1Local.set(sha1);
    } else {
      // Clears any state left from an earlier use on this thread before the digest is returned.
      sha1.reset();
    }
    return sha1;
  }

  static MessageDigest digest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("unable to get digest: " + algorithm, e);
    }
  }

}
