/*
 * Serializes EventKey as bare JSON such as {"sportId":1,"eventId":"7"}, adds no type headers, and
 * ignores any type headers on read.
 */
package ru.brivaren.melbet.support.kafka.serde;

import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.support.kafka.domain.EventKey;

/**
 * EventKey as JSON, without type headers.
 */
public class EventKeySerde extends JsonSerde<EventKey> {

    public EventKeySerde() {
        super(EventKey.class);
        noTypeInfo().ignoreTypeHeaders();
    }
}
