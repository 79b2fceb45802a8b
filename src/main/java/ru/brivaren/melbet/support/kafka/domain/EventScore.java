/*
 * An immutable JSON value holding an event's match time and score text.
 */
package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class EventScore {

    String duration;

    String score;
}
