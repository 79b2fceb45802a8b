/*
 * An immutable key for one outcome's odds: sport, event and 1X2 outcome, which Jackson reads
 * through its builder.
 */
package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import ru.brivaren.melbet.outcomedef.Outcome;

@Value
@Builder
@Jacksonized
public class OddsKey {

    Integer sportId;

    String eventId;

    Outcome outcome;
}
