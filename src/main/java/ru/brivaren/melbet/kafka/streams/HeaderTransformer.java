/*
 * Wraps a stream so that every record passing through gets the headers of all registered
 * injectors, in the order given or added, while its key and value stay unchanged.
 */
package ru.brivaren.melbet.kafka.streams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.ValueTransformerWithKey;
import org.apache.kafka.streams.processor.ProcessorContext;

/**
 * Runs header injectors on the headers of each stream record.
 */
public class HeaderTransformer {

    private final List<HeaderInjector> injectors;

    public HeaderTransformer(HeaderInjector... injectors) {
        // The varargs are copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and add would throw on it.
        this.injectors = new ArrayList<>(Arrays.asList(injectors));
    }

    public HeaderTransformer add(HeaderInjector injector) {
        injectors.add(injector);
        return this;
    }

    public <K, V> KStream<K, V> apply(KStream<K, V> stream) {
        return stream.transformValues(() -> new ValueTransformerWithKey<K, V, V>() {
            private ProcessorContext context;

            @Override
            public void init(ProcessorContext context) {
                this.context = context;
            }

            @Override
            public V transform(K key, V value) {
                // The list is read on each record, so injectors added after apply still run.
                // context.headers() belongs to the record being processed, so the headers change
                // in place, and init must already have stored the context.
                injectors.forEach(injector -> injector.accept(context.headers()));
                return value;
            }

            @Override
            public void close() {
            }
        });
    }
}
