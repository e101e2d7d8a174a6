/*
 * Round-trips events through heap and direct buffers, byte streams and protobuf coded streams,
 * checking that every path gives the same bytes and fields and that a truncated buffer fails. It
 * also checks SHA-1 identity, toString and how EventView maps content.
 */
package com.galvotro.event;

import com.galvotro.event.util.Serializer;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HexFormat;

import static org.junit.Assert.*;

/**
 * Tests of Event's wire format, identity and display, and of EventView.
 */
public class EventTest {
    private static Event event(final String content, final long timestamp, final String partition, final long id) {
        final Event event = new Event();
        event.setContent(ByteString.copyFromUtf8(content));
        event.setTimestamp(timestamp);
        event.setPartition(partition);
        event.setId(id);
        return event;
    }

    private static void assertSameEvent(final Event expected, final Event actual) {
        assertEquals(expected.getContent(), actual.getContent());
        assertEquals(expected.getTimestamp(), actual.getTimestamp());
        assertEquals(expected.getPartition(), actual.getPartition());
        assertEquals(expected.getId(), actual.getId());
    }

    @Test
    public void eventsRoundTripThroughHeapAndDirectBuffers() throws IOException {
        // Covers a negative and a large timestamp, a negative id, and empty content and partition
        // alongside ordinary values.
        final Event[] events = {event("first", -5_000L, "p", 1L), event("", 1L << 40, "", -2L), event("third", 0L, "q", 300L)};
        int size = 0;
        for (final Event event : events) {
            // Summing writeLen sizes the buffer exactly, and the position checks then confirm it
            // against the bytes actually written and read.
            size += event.writeLen();
        }
        for (final ByteBuffer buf : new ByteBuffer[] {ByteBuffer.allocate(size), ByteBuffer.allocateDirect(size)}) {
            for (final Event event : events) {
                event.write(buf);
            }
            assertEquals(size, buf.position());
            buf.flip();
            for (final Event event : events) {
                final Event read = new Event();
                read.read(buf);
                assertSameEvent(event, read);
            }
            assertEquals(size, buf.position());

            // With the limit one byte short, the first two events still read and the third must
            // fail rather than return a partial event.
            buf.rewind().limit(size - 1);
            final Event last = new Event();
            last.read(buf);
            last.read(buf);
            assertThrows(IOException.class, () -> last.read(buf));
        }
    }

    @Test
    public void eventsRoundTripThroughStreams() throws IOException {
        final Event event = event("content", -1L, "part", 42L);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        event.write(out);
        final ByteBuffer buf = ByteBuffer.allocate(event.writeLen());
        event.write(buf);
        assertArrayEquals(buf.array(), out.toByteArray());

        final Event read = new Event();
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertSameEvent(event, read);

        final Event second = event("second", 7L, "other", 8L);
        final ByteArrayOutputStream both = new ByteArrayOutputStream();
        final CodedOutputStream cout = CodedOutputStream.newInstance(both);
        event.write(cout);
        second.write(cout);
        // CodedOutputStream buffers internally, so flush is needed before the bytes are taken.
        cout.flush();
        final CodedInputStream cin = CodedInputStream.newInstance(both.toByteArray());
        read.read(cin);
        assertSameEvent(event, read);
        read.read(cin);
        assertSameEvent(second, read);
        // Reaching the end after two reads shows each read consumes exactly one event's bytes.
        assertTrue(cin.isAtEnd());

        // Only content is set, so the partition stays unset, which toString below prints as null;
        // after the round trip it reads back as the empty string.
        final Event bare = new Event();
        bare.setContent(ByteString.copyFromUtf8("bare"));
        final ByteArrayOutputStream bareOut = new ByteArrayOutputStream();
        bare.write(bareOut);
        final ByteBuffer bareBuf = ByteBuffer.allocate(bare.writeLen());
        bare.write(bareBuf);
        assertArrayEquals(bareBuf.array(), bareOut.toByteArray());
        // The reused event held partition other, so this also shows that read overwrites every
        // field.
        read.read(bareBuf.flip());
        assertEquals(bare.getContent(), read.getContent());
        assertEquals("", read.getPartition());
    }

    @Test
    public void sha1IdentifiesContentAndToStringShowsAllFields() throws Exception {
        final Event event = event("payload", 1_700_000_000_123L, "part", 9L);
        final String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest("payload".getBytes("UTF-8")));
        assertEquals(sha1, event.sha1Hex());
        // Same content with a different timestamp, partition and id gives the same hash, so the
        // hash depends on content only.
        assertEquals(sha1, event("payload", 0L, "elsewhere", 1L).sha1Hex());
        // toString joins partition, the timestamp as a millisecond date-time, the content hash and
        // the id with slashes.
        assertEquals("part/2023-11-14-22:13:20.123/" + sha1 + "/9", event.toString());

        final Event noPartition = new Event();
        noPartition.setContent(ByteString.copyFromUtf8("payload"));
        // A fresh event with only content prints a null partition and zero for timestamp and id.
        assertEquals("null/1970-01-01-00:00:00.000/" + sha1 + "/0", noPartition.toString());
    }

    /**
     * Maps strings to UTF-8 content bytes and back, giving EventView a typed view.
     */
    private static final Serializer<String, ByteString> UTF8 = new Serializer<String, ByteString>() {
        @Override
        public ByteString serialize(final String object) {
            return ByteString.copyFromUtf8(object);
        }

        @Override
        public String deserialize(final ByteString raw) {
            return raw.toStringUtf8();
        }
    };

    private static class TextEvent extends EventView<String> {
        TextEvent() {
            super(UTF8);
        }

        TextEvent(final Event other) {
            super(UTF8, other);
        }
    }

    @Test
    public void viewFollowsContent() {
        final TextEvent text = new TextEvent();
        text.setView("hello");
        assertEquals(ByteString.copyFromUtf8("hello"), text.getContent());
        // Setting raw content changes what getView returns, so the view follows the content rather
        // than a cached value.
        text.setContent(ByteString.copyFromUtf8("bye"));
        assertEquals("bye", text.getView());

        // Wrapping an existing Event keeps its other fields, as the id shows.
        final TextEvent wrapped = new TextEvent(event("wrapped", 3L, "p", 4L));
        assertEquals("wrapped", wrapped.getView());
        assertEquals(4L, wrapped.getId());
    }
}
