package com.galvotro.event;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.galvotro.event.util.ProtobufUtil;
import com.galvotro.event.util.Sha1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

/**
 * Event
 * <p/>
 * An event is logical timestamped record with an opaque content encapsulated in a byte array.
 * <p/>
 * It consists of the following fields:
 * <ul>
 * <li>a logical timestamp represented as a long</li>
 * <li>an optional partition identifier represented as a java.lang.String</li>
 * <li>an identifier represented as a long</li>
 * <li>a content represented as a byte array whose sha1 identifies the event</li>
 * </ul>
 */
public class Event {
    /**
     * Timestamps are read as epoch milliseconds and shown in UTC, so toString does not depend on
     * the host's zone.
     */
    private static DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss.SSS");
    private static ZoneId ZONE_UTC = ZoneId.of("UTC");

    public Event() {
        // default constructor
    }

    /**
     * The copy shares the same content and partition ByteStrings; ByteString is immutable, so
     * sharing them is harmless.
     */
    public Event(Event other) {
        content = other.content;
        timestamp = other.timestamp;
        partition = other.partition;
        id = other.id;
    }

    private ByteString content;

    public ByteString getContent() {
        return content;
    }

    public void setContent(final ByteString content) {
        this.content = content;
    }

    private long timestamp;


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private ByteString partition;

    public String getPartition() {
        // An unset partition gives null here, not an empty string; it is written as empty bytes, so
        // it reads back from the wire as an empty string.
        return (null == partition) ? null : partition.toStringUtf8();
    }

    public ByteString getPartitionBytes() { return partition; }

    public void setPartition(final String partition) {
        this.partition = ByteString.copyFromUtf8(partition);
    }

    public void setPartitionBytes(ByteString partition) { this.partition = partition; }

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The wire format has no tags, so the order content, timestamp, partition, id is the format.
     * Every read and write method must keep this order.
     */
    public void read(final ByteBuffer buf) throws IOException {
        this.content = ProtobufUtil.readBytes(buf);
        // Timestamps and ids are raw varints, not zigzag, so a negative value takes the full 10
        // bytes.
        this.timestamp = ProtobufUtil.readRawVarint64(buf);
        this.partition = ProtobufUtil.readBytes(buf);
        this.id = ProtobufUtil.readRawVarint64(buf);
    }

    public void read(final InputStream in) throws IOException {
        read(CodedInputStream.newInstance(in));
    }

    public void read(final CodedInputStream cin) throws IOException {
        this.content = cin.readBytes();
        this.timestamp = cin.readRawVarint64();
        this.partition = cin.readBytes();
        this.id = cin.readRawVarint64();
    }

    /**
     * This must sum the same four fields as write(); write(OutputStream) uses it to size its
     * buffer.
     */
    public int writeLen() {
        return CodedOutputStream.computeBytesSizeNoTag(content) +
                CodedOutputStream.computeRawVarint64Size(timestamp) +
                CodedOutputStream.computeBytesSizeNoTag(null == partition ? ByteString.EMPTY : partition) +
                CodedOutputStream.computeRawVarint64Size(id);
    }

    public void write(final ByteBuffer buf) throws IOException {
        ProtobufUtil.writeBytesNoTag(buf, content);
        ProtobufUtil.writeRawVarint64(buf, timestamp);
        ProtobufUtil.writeBytesNoTag(buf, null == partition ? ByteString.EMPTY : partition);
        ProtobufUtil.writeRawVarint64(buf, id);
    }

    public void write(final OutputStream out) throws IOException {
        final CodedOutputStream cout = CodedOutputStream.newInstance(out, writeLen());
        write(cout);
        // CodedOutputStream buffers internally, so nothing reaches the stream until this flush.
        cout.flush();
    }

    public void write(final CodedOutputStream cout) throws IOException {
        cout.writeBytesNoTag(content);
        cout.writeRawVarint64(timestamp);
        cout.writeBytesNoTag(null == partition ? ByteString.EMPTY : partition);
        cout.writeRawVarint64(id);
    }

    /**
     * Only the content is hashed. Events that differ only in timestamp, partition or id have the
     * same sha1.
     */
    public byte[] sha1() {
        return Sha1.hash(content);
    }

    public String sha1Hex() {
        return Sha1.asHex(sha1());
    }

    @Override
    public String toString() {
        final Instant instant = Instant.ofEpochMilli(timestamp);
        final TemporalAccessor accessor = LocalDateTime.ofInstant(instant, ZONE_UTC);
        // A null partition prints as "null". For example, timestamp 0 renders as
        // 1970-01-01-00:00:00.000.
        return getPartition() + "/" +
                TIMESTAMP_FORMATTER.format(accessor) + "/" +
                sha1Hex() + "/" +
                id;
    }
}
