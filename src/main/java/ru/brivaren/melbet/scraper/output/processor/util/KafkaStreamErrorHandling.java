/*
 * Wraps a Kafka Streams mapping step so that a RuntimeException thrown for one record does not
 * stop the stream. process turns each value into a ProcessResult that holds either the mapper's
 * output or the caught exception, then splits the stream in two. Failed records, paired with their
 * input value, go to the caller's errorStreamConsumer; successful ones are unwrapped by map or
 * mapValues and returned as the main stream.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.KeyValueMapper;
import org.apache.kafka.streams.kstream.ValueMapperWithKey;
import org.springframework.kafka.support.KafkaStreamBrancher;

@Slf4j
public final class KafkaStreamErrorHandling {

    private KafkaStreamErrorHandling() {
    }

    public static <K, V, KR, VR> KStream<KR, VR> map(
            KStream<K, V> stream,
            KeyValueMapper<K, V, KeyValue<KR, VR>> mapper,
            Consumer<KStream<K, ProcessError<V>>> errorStreamConsumer) {

        // Here the mapper's result is itself a KeyValue, so map re-keys each successful record
        // with the key and value the mapper produced.
        return process(stream, mapper::apply, errorStreamConsumer)
                .map((k, v) -> v.getResult());
    }

    public static <K, V, VR> KStream<K, VR> mapValues(
            KStream<K, V> stream,
            ValueMapperWithKey<K, V, VR> mapper,
            Consumer<KStream<K, ProcessError<V>>> errorStreamConsumer) {

        return process(stream, mapper::apply, errorStreamConsumer)
                .mapValues((k, v) -> v.getResult());
    }

    private static <K, V, R> KStream<K, ProcessResult<V, R>> process(
            KStream<K, V> stream, BiFunction<K, V, R> processFunction,
            Consumer<KStream<K, ProcessError<V>>> errorStreamConsumer) {

        // Only RuntimeException is caught and logged; a mapper that returns null counts as a
        // success, and that null is passed on downstream.
        KStream<K, ProcessResult<V, R>> processResultStream = stream.mapValues((k, v) -> {
            try {
                return ProcessResult.successful(v, processFunction.apply(k, v));
            } catch (RuntimeException e) {
                log.warn("Stream processing error", e);
                return ProcessResult.failed(v, e);
            }
        });

        // KafkaStreamBrancher.onTopOf invokes the branch consumers while the topology is being
        // built, so the default branch has already stored its stream here before get is called.
        AtomicReference<KStream<K, ProcessResult<V, R>>> result = new AtomicReference<>();
        new KafkaStreamBrancher<K, ProcessResult<V, R>>()
                .branch((k, v) -> v.hasError(),
                        ks -> errorStreamConsumer.accept(ks.mapValues((k, v) ->
                                new ProcessError<>(v.getValue(), v.getError()))))
                .defaultBranch(result::set)
                .onTopOf(processResultStream);

        return result.get();
    }

    /**
     * Element of the error stream: the original input value and the exception the mapper threw for
     * it, so consumers can republish or inspect the failed record.
     */
    @Getter
    @RequiredArgsConstructor
    public static class ProcessError<V> {

        private final V value;
        private final RuntimeException error;
    }

    @Getter
    @RequiredArgsConstructor
    private static class ProcessResult<V, R> {

        private final V value;
        private final R result;
        private final RuntimeException error;

        static <V, R> ProcessResult<V, R> successful(V value, R result) {
            return new ProcessResult<>(value, result, null);
        }

        static <V, R> ProcessResult<V, R> failed(V value, RuntimeException error) {
            return new ProcessResult<>(value, null, error);
        }

        boolean hasError() {
            return error != null;
        }
    }
}
