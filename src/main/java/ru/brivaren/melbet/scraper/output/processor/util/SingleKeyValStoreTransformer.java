package ru.brivaren.melbet.scraper.output.processor.util;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Transformer;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.Stores;

/**
 * A stream transformation, which uses one persistent key-value store.
 *
 * @param <K>  store key type
 * @param <V>  store value type
 * @param <KI> input key type
 * @param <VI> input value type
 * @param <KO> output key type
 * @param <VO> output value type
 */
public interface SingleKeyValStoreTransformer<K, V, KI, VI, KO, VO> {

    String storeName();

    Serde<K> storeKeySerde();

    Serde<V> storeValueSerde();

    /**
     * Returning null emits nothing for this record.
     */
    KeyValue<KO, VO> transform(KI key, VI value, KeyValueStore<K, V> stateStore);

    default KStream<KO, VO> transformStream(StreamsBuilder streamsBuilder, KStream<KI, VI> stream) {
        // The store must be in the builder before transform names it. Calling this twice with one
        // store name would add the store twice, and Kafka Streams rejects that.
        streamsBuilder.addStateStore(Stores.keyValueStoreBuilder(
                Stores.persistentKeyValueStore(storeName()), storeKeySerde(), storeValueSerde()));
        // Naming the store here connects it to this processor; without that, getStateStore fails.
        return stream.transform(() -> new Transformer<KI, VI, KeyValue<KO, VO>>() {
            private KeyValueStore<K, V> stateStore;

            @Override
            public void init(ProcessorContext context) {
                // Fetched in init because the store exists only once the task is set up.
                stateStore = context.getStateStore(storeName());
            }

            @Override
            public KeyValue<KO, VO> transform(KI key, VI value) {
                return SingleKeyValStoreTransformer.this.transform(key, value, stateStore);
            }

            @Override
            public void close() {
            }
        }, storeName());
    }
}
