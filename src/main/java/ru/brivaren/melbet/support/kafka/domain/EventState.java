/*
 * An immutable JSON value holding an event's home team, away team and status.
 */
package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class EventState {

    String home;

    String away;

    String status;
}
