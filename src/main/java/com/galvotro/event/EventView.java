package com.galvotro.event;

import com.google.protobuf.ByteString;
import com.galvotro.event.util.Serializer;

/**
 * EventView
 * <p/>
 * An EventView allows us to use an {@link com.galvotro.event.util.Serializer} class
 * to make a more convenient {@link Event} subclass
 *
 * {@link Event#setContent(ByteString)} is overridden so that the view stays in sync
 * with the content.
 */
public abstract class EventView<T> extends Event {
    private final Serializer<T, ByteString> serializer;
    private T view;

    /**
     * The view stays null until setContent or setView is called.
     */
    protected EventView(final Serializer<T, ByteString> serializer) {
        this.serializer = serializer;
    }

    protected EventView(final Serializer<T, ByteString> serializer, final Event other) {
        super(other);
        this.serializer = serializer;
        this.view = serializer.deserialize(other.getContent());
    }

    public T getView() {
        return view;
    }

    public void setView(final T view) {
        this.view = view;
        // This calls super directly, so the view is not decoded again from its own bytes, and the
        // caller's object stays the view.
        super.setContent(serializer.serialize(view));
    }

    @Override
    public void setContent(final ByteString content) {
        super.setContent(content);
        // Only setContent and setView refresh the view. read() assigns the content field directly
        // and leaves the view as it was.
        view = serializer.deserialize(content);
    }
}
