/*
 * Keeps, for each string key, a map from event id to timestamp offset in non-blocking concurrent
 * maps, with an atomic count of all entries across keys. SERIALIZER turns the set into a compact
 * varint stream and back. The stream holds the key count, then for each key in sorted order the
 * key string, its entry count, all id deltas in time order, and then all offset deltas.
 * Deserialization rebuilds the set through add, so its counter matches the decoded entries.
 */
package com.galvotro.event;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.galvotro.event.util.Serializer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.cliffc.high_scale_lib.NonBlockingHashMap;
import org.cliffc.high_scale_lib.NonBlockingHashMapLong;

/**
 * {@link IndexEntrySet}
 * <p/>
 *
 * An {@link IndexEntrySet} is a thread-safe partitioned set of {@link Long} -&gt; {@link Long}
 * mappings encoding the ids of references events and their logical timestamp offset from the referring
 * event.
 */
public class IndexEntrySet {
    /**
     * Outer map is keyed by partition key, and each inner map goes from id to offset; inner maps
     * are created on first access through entries.
     */
    private final NonBlockingHashMap<String, NonBlockingHashMapLong<Long>> partitionedEntries;
    /**
     * Only add, remove and clear change this count, so totalSize and isEmpty can answer without
     * walking the inner maps.
     */
    private final AtomicInteger totalSize;

    public IndexEntrySet() {
        partitionedEntries = new NonBlockingHashMap<String, NonBlockingHashMapLong<Long>>();
        totalSize = new AtomicInteger(0);
    }

    public IndexEntrySet(final int size) {
        partitionedEntries = new NonBlockingHashMap<String, NonBlockingHashMapLong<Long>>(size);
        totalSize = new AtomicInteger(0);
    }

    /**
     * Get-or-create: if another thread inserts a map for the same key first, putIfAbsent returns
     * that map and it is used instead, so no entries are split across two maps. Read methods call
     * this too, so asking about an unknown key leaves an empty key behind that later shows up in
     * keys and in serialized output.
     */
    private NonBlockingHashMapLong<Long> entries(final String key) {
        NonBlockingHashMapLong<Long> entries = partitionedEntries.get(key);
        if (null == entries) {
            entries = new NonBlockingHashMapLong<Long>();
            final NonBlockingHashMapLong<Long> existingEntries = partitionedEntries.putIfAbsent(key, entries);
            if (null != existingEntries) {
                entries = existingEntries;
            }
        }
        return entries;
    }

    /**
     * Precondition: the id must be present under the key, because unboxing the null from a missing
     * entry throws NullPointerException.
     */
    public long timestampOffset(final String key, long id) {
        return entries(key).get(id);
    }

    public int size(final String key) {
        return entries(key).size();
    }

    public int totalSize() {
        return totalSize.get();
    }

    public boolean isEmpty() {
        return (totalSize.get() == 0);
    }

    public boolean contains(final String key, final long id) {
        return entries(key).containsKey(id);
    }

    /**
     * put replaces any earlier offset for the id, but the counter rises only when the id was new,
     * so re-adding an id updates its offset and returns false.
     */
    public boolean add(final String key, final long id, final long timestampOffset) {
        final Long existingEntry = entries(key).put(id, Long.valueOf(timestampOffset));
        if (null == existingEntry) totalSize.incrementAndGet();
        return (null == existingEntry);
    }

    /**
     * Uses get rather than entries so that removing from an unknown key creates no map; an inner
     * map emptied by removals stays in place.
     */
    public boolean remove(final String key, final long id) {
        final NonBlockingHashMapLong<Long> entries = partitionedEntries.get(key);
        final boolean removed = (null != entries) && (entries.remove(id) != null);
        if (removed) totalSize.decrementAndGet();
        return removed;
    }

    public void clear() {
        partitionedEntries.clear();
        totalSize.set(0);
    }

    public Stream<String> keyStream() {
        return partitionedEntries.keySet().stream();
    }

    /**
     * Sorted keys make the serialized byte order the same for equal contents.
     */
    public Stream<String> sortedKeyStream() {
        return keyStream().sorted();
    }

    public String[] keys() {
        return sortedKeyStream().toArray(String[]::new);
    }

    public Stream<Map.Entry<Long, Long>> stream(final String key) {
        return entries(key).entrySet().stream();
    }

    public Stream<Map.Entry<Long, Long>> sortedStream(final String key) {
        return stream(key).sorted(VALUE_FIRST_COMPARATOR);
    }

    public long[] idsSortedByTime(final String key) {
        return sortedStream(key).mapToLong(Map.Entry::getKey).toArray();
    }

    public long[] timestamps(final String key) {
        return sortedStream(key).mapToLong(Map.Entry::getValue).toArray();
    }

    /**
     * Orders by offset, then by id, and never returns zero; ids are unique within one key's map,
     * so a tie on both cannot occur there. Entries (9,2), (3,5), (7,5) sort as 9, 3, 7.
     */
    private static final Comparator<Map.Entry<Long, Long>> VALUE_FIRST_COMPARATOR = (o1, o2) -> {
        long o1_val = o1.getValue();
        long o2_val = o2.getValue();
        if (o1_val == o2_val) {
            long o1_key = o1.getKey();
            long o2_key = o2.getKey();
            return o1_key < o2_key ? -1 : 1;
        } else {
            return o1_val < o2_val ? -1 : 1;
        }
    };

    public static final Serializer<IndexEntrySet, ByteString> SERIALIZER = new Serializer<IndexEntrySet, ByteString>() {
        @Override
        public ByteString serialize(final IndexEntrySet set) {
            final String[] keys = set.keys();
            // Only the initial buffer capacity, which grows as needed: 2 keys with 100 entries
            // start at 20 + 15 + 500 = 535 bytes.
            final int estimatedSize = (keys.length * 10) + 15 + (set.totalSize.get() * 5);
            final ByteString.Output bsout = ByteString.newOutput(estimatedSize);
            final CodedOutputStream cout = CodedOutputStream.newInstance(bsout);
            try {
                cout.writeRawVarint32(keys.length);
            } catch (IOException ignore) {
            }

            for (String key: keys) {
                try {
                    cout.writeStringNoTag(key);
                } catch (IOException ignore) {
                }
                // Ids come in offset order, so offset deltas are never negative, while id deltas
                // can be. Ids 9, 3, 7 with offsets 2, 5, 5 give id deltas 9, -6, 4 and offset
                // deltas 2, 3, 0; a negative varint64 takes ten bytes.
                final long[] ids = set.idsSortedByTime(key);
                final int len = ids.length;
                try {
                    cout.writeRawVarint32(len);
                } catch (IOException ignore) {
                }

                // ids are written first as deltas, followed by all timestamp offset deltas
                final long[] timestampOffsetDeltas = new long[len];
                {
                    long lastId = 0;
                    long lastTimestampOffset = 0;
                    for (int i = 0; i < len; i++) {
                        final long id = ids[i];
                        final long timestampOffset = set.timestampOffset(key, id);
                        final long idDelta = id - lastId;
                        try {
                            cout.writeRawVarint64(idDelta);
                        } catch (IOException ignore) {
                        }
                        timestampOffsetDeltas[i] = timestampOffset - lastTimestampOffset;
                        lastId = id;
                        lastTimestampOffset = timestampOffset;
                    }
                }
                // All offset deltas for the key follow all of its id deltas; deserialize reads
                // them in the same two passes.
                for (int i = 0; i < len; i++) {
                    try {
                        cout.writeRawVarint64(timestampOffsetDeltas[i]);
                    } catch (IOException ignore) {
                    }
                }
            }
            try {
                cout.flush();
            } catch (IOException ignore) {
            }
            return bsout.toByteString();
        }

        @Override
        public IndexEntrySet deserialize(final ByteString bytes) {
            // Reverses SERIALIZER, turning short reads into UncheckedIOException and checking each
            // count against the buffer size before allocating anything.
            final CodedInputStream cin = CodedInputStream.newInstance(bytes.newInput());

            int numKeys;
            try {
                numKeys = cin.readRawVarint32();
            } catch (IOException e) {
                throw new UncheckedIOException("unable to read number of keys from stream", e);
            }
            // Each key takes at least one byte in the stream, so a count above the byte size
            // cannot be valid; rejecting it also bounds the presize passed to the constructor.
            if (numKeys < 0 || numKeys > bytes.size()) {
                throw new UncheckedIOException("invalid number of keys in stream: " + numKeys,
                        new IOException("number of keys out of range"));
            }
            final IndexEntrySet entries = new IndexEntrySet(numKeys);
            for (int k = 0; k < numKeys; k++) {
                String key;
                try {
                    key = cin.readString();
                } catch (IOException e) {
                    throw new UncheckedIOException("unable to read key from stream", e);
                }

                int len;
                try {
                    len = cin.readRawVarint32();
                } catch (IOException e) {
                    throw new UncheckedIOException("unable to read entries size from stream", e);
                }
                // Each entry needs at least one byte for its id delta, so a count larger than the
                // bytes left, measured with getTotalBytesRead, is corrupt and would otherwise
                // allocate oversized arrays.
                if (len < 0 || len > bytes.size() - cin.getTotalBytesRead()) {
                    throw new UncheckedIOException("invalid entries size in stream: " + len,
                            new IOException("entries size out of range"));
                }

                final long[] ids = new long[len];
                final long[] timestampOffsets = new long[len];
                {
                    long lastId = 0;
                    long lastTimestampOffset = 0;

                    for (int i = 0; i < len; i++) {
                        try {
                            // A running sum undoes the deltas: 9, -6, 4 give ids 9, 3, 7. All ids
                            // must be read before any offset because of the write order.
                            lastId = ids[i] = lastId + cin.readRawVarint64();
                        } catch (IOException e) {
                            throw new UncheckedIOException("unable to read id delta [" + i + "] from stream", e);
                        }
                    }
                    for (int t = 0; t < len; t++) {
                        try {
                            lastTimestampOffset = timestampOffsets[t] = lastTimestampOffset + cin.readRawVarint64();
                        } catch (IOException e) {
                            throw new UncheckedIOException("unable to read timestamp offset delta [" + t + "] from stream", e);
                        }
                    }
                }

                // Entries go in through add so that totalSize is maintained; a repeated id in one
                // key keeps the last offset and counts once.
                for (int entry = 0; entry < len; entry++) {
                    entries.add(key, ids[entry], timestampOffsets[entry]);
                }
            }
            return entries;
        }
    };
}
