/*
 * Appends one named header on every accept call and asks the supplier for fresh bytes each time,
 * so a clock-based supplier stamps each record differently.
 */
package ru.brivaren.melbet.kafka.streams;

import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.common.header.Headers;

/**
 * Adds a header to record headers.
 */
@RequiredArgsConstructor
public class HeaderInjector implements Consumer<Headers> {

    private final String name;

    private final Supplier<byte[]> value;

    @Override
    public void accept(Headers headers) {
        headers.add(name, value.get());
    }
}
