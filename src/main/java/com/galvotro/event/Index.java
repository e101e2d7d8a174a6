/*
 * Builds an event whose content is a serialized IndexEntrySet. Entries collected through add stay
 * in memory and become the content only when flush passes them to setView. Offsets are relative to
 * the index timestamp, so set it before adding: an event at 1500 in an index at 1000 is stored
 * with offset 500.
 */
package com.galvotro.event;

/**
 * Index
 * <p/>
 *
 * An index is an associated {@link Event} instances of partitioned string name.
 */
public class Index extends EventView<IndexEntrySet> {
    public static Index create(final String indexType,
                               final String timePeriodDesc,
                               final long timestamp) {
        final Index index = new Index();
        index.setPartition(String.format("index/%s/%s", indexType, timePeriodDesc));
        index.setTimestamp(timestamp);
        return index;
    }

    private final IndexEntrySet entries;

    public Index() {
        super(IndexEntrySet.SERIALIZER);
        entries = new IndexEntrySet();
    }

    public Index(Event other) {
        super(IndexEntrySet.SERIALIZER, other);
        entries = null;
    }

    public void add(final String key, final Event event) {
        add(key, event.getId(), event.getTimestamp() - getTimestamp());
    }

    public void add(final String key, final long id, final long timestampOffset) {
        entries.add(key, id, timestampOffset);
    }

    public void flush() {
        setView(entries);
    }
}
