package com.galvotro.event.util;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads and writes tagless protobuf values at a ByteBuffer's position, and moves the position past
 * them.
 */
public class ProtobufUtil {

  public static ByteString readBytes(final ByteBuffer buf) throws IOException {
    final CodedInputStream cin = CodedInputStream.newInstance(buf);
    final ByteString bytes = cin.readBytes();
    buf.position(buf.position() + cin.getTotalBytesRead());
    return bytes;
  }

  public static long readRawVarint64(final ByteBuffer buf) throws IOException {
    final CodedInputStream cin = CodedInputStream.newInstance(buf);
    final long value = cin.readRawVarint64();
    buf.position(buf.position() + cin.getTotalBytesRead());
    return value;
  }

  /**
   * The stream's flush moves the buffer's position past what it wrote.
   */
  public static void writeBytesNoTag(final ByteBuffer buf, final ByteString bytes) throws IOException {
    final CodedOutputStream cout = CodedOutputStream.newInstance(buf);
    cout.writeBytesNoTag(bytes);
    cout.flush();
  }

  public static void writeRawVarint64(final ByteBuffer buf, final long value) throws IOException {
    final CodedOutputStream cout = CodedOutputStream.newInstance(buf);
    cout.writeRawVarint64(value);
    cout.flush();
  }

}
