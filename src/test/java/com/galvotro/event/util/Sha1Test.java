/*
 * Checks Sha1's array and ByteString hashes and its hex output against java.security's SHA-1 and
 * HexFormat.
 */
package com.galvotro.event.util;

import com.google.protobuf.ByteString;
import org.junit.Test;

import java.security.MessageDigest;
import java.util.HexFormat;

import static org.junit.Assert.*;

/**
 * Tests of Sha1 against java.security's SHA-1.
 */
public class Sha1Test {

  @Test
  public void hashesMatchSha1AndHexNeedsTwentyBytes() throws Exception {
    final byte[] input = "some bytes".getBytes("UTF-8");
    final byte[] expected = MessageDigest.getInstance("SHA-1").digest(input);
    assertArrayEquals(expected, Sha1.hash(input));
    assertArrayEquals(expected, Sha1.hash(ByteString.copyFrom(input)));
    assertEquals(HexFormat.of().formatHex(expected), Sha1.asHex(expected));

    // asHex rejects null, and also a 19-byte array, which is one short of a SHA-1 digest's 20
    // bytes.
    assertThrows(NullPointerException.class, () -> Sha1.asHex(null));
    assertThrows(IllegalArgumentException.class, () -> Sha1.asHex(new byte[19]));
  }

}
