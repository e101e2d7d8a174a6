/*
 * Exercises Index and IndexEntrySet: offsets stored relative to the index timestamp, content
 * refreshed only on flush, and decoding from a plain Event with keys and ids in order. It also
 * covers failure on malformed content and concurrent adds, with duplicate, remove and clear
 * handling.
 */
package com.galvotro.event;

import com.google.protobuf.ByteString;
import org.junit.Test;

import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Tests of Index and of IndexEntrySet with its SERIALIZER.
 */
public class IndexTest {
    /**
     * Only id and timestamp are set, which is all these index tests need.
     */
    private static Event event(final long id, final long timestamp) {
        final Event event = new Event();
        event.setId(id);
        event.setTimestamp(timestamp);
        return event;
    }

    @Test
    public void addStoresOffsetsAndFlushUpdatesContent() {
        final Index index = Index.create("host", "p1", 1000L);
        assertEquals("index/host/p1", index.getPartition());
        assertEquals(1000L, index.getTimestamp());

        index.add("k", event(1L, 1250L));
        index.add("k", event(2L, 900L));
        index.flush();
        // Offsets are event time minus the index's 1000, so 1250 gives 250 and 900 gives -100.
        assertEquals(250L, index.getView().timestampOffset("k", 1L));
        assertEquals(-100L, index.getView().timestampOffset("k", 2L));

        index.add("k", event(3L, 1000L));
        // The third add is not in content until the next flush, so only 2 entries decode here.
        assertEquals(2, IndexEntrySet.SERIALIZER.deserialize(index.getContent()).totalSize());
        index.flush();
        assertEquals(3, IndexEntrySet.SERIALIZER.deserialize(index.getContent()).totalSize());
    }

    @Test
    public void indexReadsBackFromAPlainEvent() throws Exception {
        final Index index = Index.create("host", "p1", 1000L);
        index.add("web", event(7L, 1500L));
        index.add("web", event(3L, 1500L));
        index.add("web", event(9L, 400L));
        index.add("db", event(5L, 1001L));
        index.flush();

        final ByteBuffer buf = ByteBuffer.allocate(index.writeLen());
        index.write(buf);
        buf.flip();
        final Event event = new Event();
        event.read(buf);
        final IndexEntrySet view = new Index(event).getView();

        // Keys come back sorted, not in the order they were added.
        assertArrayEquals(new String[] {"db", "web"}, view.keys());
        // Ids come back ordered by time: 9 at 400 first, then the tie at 1500 as 3 before 7.
        assertArrayEquals(new long[] {9L, 3L, 7L}, view.idsSortedByTime("web"));
        // These are offsets from 1000 in the same order, so 400 becomes -600 and 1500 becomes 500.
        assertArrayEquals(new long[] {-600L, 500L, 500L}, view.timestamps("web"));
        assertArrayEquals(new long[] {5L}, view.idsSortedByTime("db"));
        assertArrayEquals(new long[] {1L}, view.timestamps("db"));
    }

    @Test
    public void corruptContentThrows() {
        // A key count beyond the bytes, an entries size beyond the bytes, and a missing offset delta.
        for (final byte[] corrupt : new byte[][] {{5}, {1, 1, 'a', 100}, {1, 1, 'a', 1, 5}}) {
            final Event event = new Event();
            event.setContent(ByteString.copyFrom(corrupt));
            // Constructing an Index decodes its content at once, so malformed bytes fail there
            // with UncheckedIOException.
            assertThrows(UncheckedIOException.class, () -> new Index(event));
        }
    }

    @Test
    public void entrySetCountsAddsAndRemoves() throws InterruptedException {
        final IndexEntrySet set = new IndexEntrySet();
        final List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            final long base = t * 1000L;
            // Four threads add disjoint id ranges to one key at once, and the totals show that no
            // add is lost.
            threads.add(new Thread(() -> {
                for (long id = base; id < base + 1000L; id++) {
                    set.add("k", id, id);
                }
            }));
        }
        threads.forEach(Thread::start);
        for (final Thread thread : threads) {
            thread.join();
        }
        assertEquals(4000, set.totalSize());
        assertEquals(4000, set.size("k"));

        // A duplicate id reports false yet replaces the stored offset, leaving the count
        // unchanged.
        assertFalse(set.add("k", 1L, -1L));
        assertEquals(-1L, set.timestampOffset("k", 1L));
        assertEquals(4000, set.totalSize());

        assertTrue(set.remove("k", 1L));
        // Removing an id already gone, or from an unknown key, reports false.
        assertFalse(set.remove("k", 1L));
        assertFalse(set.remove("unknown", 2L));
        // The key stays while it still holds other ids.
        assertArrayEquals(new String[] {"k"}, set.keys());
        assertEquals(3999, set.totalSize());

        set.clear();
        assertTrue(set.isEmpty());
        assertEquals(0, set.keys().length);
    }
}
