package ru.brivaren.melbet.parser;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import ru.brivaren.melbet.outcomedef.Outcome;

/**
 * An event's page: teams, status ("live", "preMatch" or "finished"), match time, score and odds.
 */
@Value
@Builder
public class ParsedEventDetails {

    String homeTeam;

    String awayTeam;

    String status;

    String matchTime;

    String score;

    /**
     * Only the 1X2 outcomes that parsed; the parser never leaves it null, though it may be empty.
     */
    Map<Outcome, Double> odds;
}
