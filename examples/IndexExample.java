/*
 * Builds an index over four events under two keys, flushes it, writes it to an exactly sized
 * buffer, reads it back as a plain Event and prints each key's ids and time offsets.
 */
import com.galvotro.event.Event;
import com.galvotro.event.Index;
import com.galvotro.event.IndexEntrySet;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Builds an index of a few events, writes it into a ByteBuffer, reads it back and prints it.
 */
public class IndexExample {
    public static void main(final String[] args) throws Exception {
        final Index index = Index.create("host", "2026-12", 1000L);
        for (int i = 0; i < 4; i++) {
            final Event event = new Event();
            event.setContent(ByteString.copyFromUtf8("event " + i));
            event.setPartition("logs");
            event.setId(10 + i);
            // Timestamps run 1900, 1600, 1300, 1000, so web-1 gets ids 10 and 12 and web-2 gets
            // ids 11 and 13, each listed latest first.
            event.setTimestamp(1000L + 300 * (3 - i));
            index.add((i % 2 == 0) ? "web-1" : "web-2", event);
        }
        // Content is only refreshed by flush, so without it the written bytes would miss the added
        // events.
        index.flush();

        final ByteBuffer buf = ByteBuffer.allocate(index.writeLen());
        index.write(buf);
        buf.flip();
        final Event event = new Event();
        event.read(buf);

        final IndexEntrySet entries = new Index(event).getView();
        System.out.println("read back " + event);
        for (final String key : entries.keys()) {
            System.out.println(key + ": ids " + Arrays.toString(entries.idsSortedByTime(key))
                    + ", offsets " + Arrays.toString(entries.timestamps(key)));
        }
    }
}
