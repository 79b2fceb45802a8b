package ru.brivaren.melbet.scraper.output.processor.util;

import org.apache.kafka.streams.kstream.KeyValueMapper;
import org.apache.kafka.streams.kstream.ValueTransformerWithKey;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.kafka.streams.state.WindowStore;
import org.apache.kafka.streams.state.WindowStoreIterator;

/**
 * A transformer, which removes events with the same id within a moving time interval
 *
 * @param <K> key type
 * @param <V> value type
 * @param <E> event uniq id type
 */
public class DeduplicationTransformer<K, V, E> implements ValueTransformerWithKey<K, V, V> {

    private final String storeName;
    private ProcessorContext context;
    private WindowStore<E, Long> eventIdStore;
    private final long leftDurationMs;
    private final long rightDurationMs;
    private final KeyValueMapper<K, V, E> idExtractor;

    public DeduplicationTransformer(long maintainDurationPerEventInMs,
                                    KeyValueMapper<K, V, E> idExtractor,
                                    String storeName) {
        this.storeName = storeName;
        if (maintainDurationPerEventInMs < 1) {
            throw new IllegalArgumentException("maintain duration per event must be >= 1");
        }
        // Splits the window around the event time. For example, 5000 gives 2500 before and 2500
        // after, and 5 gives 2 before and 3 after. With the minimum of 1, the window is 0 before
        // and 1 after.
        leftDurationMs = maintainDurationPerEventInMs / 2;
        rightDurationMs = maintainDurationPerEventInMs - leftDurationMs;
        this.idExtractor = idExtractor;
    }

    @Override
    public void init(ProcessorContext context) {
        this.context = context;
        eventIdStore = context.getStateStore(storeName);
    }

    @Override
    public V transform(K key, V value) {
        E eventId = idExtractor.apply(key, value);

        // A record without an id passes through unchanged and is never stored.
        if (eventId == null) {
            return value;
        }

        V output;
        // Duplicates produce a null value. The record itself is still forwarded with that null
        // value.
        if (isDuplicate(eventId)) {
            output = null;
        } else {
            output = value;
            // Only the first kept occurrence is stored, so later duplicates do not extend its
            // window.
            rememberNewEvent(eventId, context.timestamp());
        }

        return output;
    }

    private boolean isDuplicate(E eventId) {
        long eventTime = context.timestamp();
        // Any stored occurrence inside the inclusive range [t - left, t + right] counts.
        // Try-with-resources closes the store iterator.
        try (WindowStoreIterator<Long> timeIterator = eventIdStore.fetch(
                eventId,
                eventTime - leftDurationMs,
                eventTime + rightDurationMs)) {

            return timeIterator.hasNext();
        }
    }

    private void rememberNewEvent(E eventId, long timestamp) {
        // The stored value is ignored; only the presence of the id at this timestamp matters.
        eventIdStore.put(eventId, 0L, timestamp);
    }

    @Override
    public void close() {
        // Note: The store should NOT be closed manually here via `eventIdStore.close()`!
        // The Kafka Streams API will automatically close stores when necessary.
    }
}
