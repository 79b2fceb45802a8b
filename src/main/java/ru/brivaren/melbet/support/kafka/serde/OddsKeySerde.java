/*
 * Serializes OddsKey as bare JSON, adds no type headers on write, and ignores type headers on
 * read.
 */
package ru.brivaren.melbet.support.kafka.serde;

import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.support.kafka.domain.OddsKey;

/**
 * OddsKey as JSON, without type headers.
 */
public class OddsKeySerde extends JsonSerde<OddsKey> {

    public OddsKeySerde() {
        super(OddsKey.class);
        noTypeInfo().ignoreTypeHeaders();
    }
}
