/*
 * Sends failed records to a given topic: each ProcessError is unwrapped back to its original
 * value, the exception's text is attached as an "error" header, and the record is written using
 * the supplied key and value serdes. A new transformer is created from the supplier for each
 * stream task, and each one keeps its own ProcessorContext.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.kafka.streams.kstream.ValueTransformer;
import org.apache.kafka.streams.processor.ProcessorContext;

import ru.brivaren.melbet.kafka.streams.HeaderInjector;
import ru.brivaren.melbet.scraper.output.processor.util.KafkaStreamErrorHandling.ProcessError;

@RequiredArgsConstructor
public class ToTopicErrorStreamConsumer<K, V> implements Consumer<KStream<K, ProcessError<V>>> {

    public static final String HEADER_NAME = "error";

    private final String topic;
    private final Serde<K> keySerde;
    private final Serde<V> valueSerde;

    @Override
    public void accept(KStream<K, ProcessError<V>> errorStream) {
        errorStream
                .transformValues(() -> new ValueTransformer<ProcessError<V>, V>() {
                            private ProcessorContext context;

                            @Override
                            public void init(ProcessorContext context) {
                                this.context = context;
                            }

                            @Override
                            public V transform(ProcessError<V> value) {
                                // The header value is the exception's toString, encoded with the
                                // platform default charset by getBytes(). Headers are taken from
                                // the context of the record being processed, so init must have run
                                // before transform.
                                new HeaderInjector(HEADER_NAME, () -> value.getError().toString().getBytes()).accept(context.headers());
                                return value.getValue();
                            }

                            @Override
                            public void close() {
                            }
                        }
                )
                .to(topic, Produced.with(keySerde, valueSerde));
    }
}
