/*
 * A mutable holder for one odds map keyed by 1X2 outcome, which can be built empty or from a map.
 */
package ru.brivaren.melbet.scraper.output.processor.domain;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.brivaren.melbet.outcomedef.Outcome;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OddsWrapper {

    private Map<Outcome, Double> odds;
}
