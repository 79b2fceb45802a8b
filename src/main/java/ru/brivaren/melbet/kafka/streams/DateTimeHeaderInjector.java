package ru.brivaren.melbet.kafka.streams;

import java.time.LocalDateTime;

/**
 * Adds a header with the current date-time in ISO format.
 */
public class DateTimeHeaderInjector extends HeaderInjector {

    public DateTimeHeaderInjector(String name) {
        // The supplier runs once per record, so each header holds that record's own time, in the
        // platform default charset.
        super(name, () -> LocalDateTime.now().toString().getBytes());
    }
}
