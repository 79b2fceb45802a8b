/*
 * Chooses parsers for a domain. Every domain gets the same live overview and categories parsers,
 * while a details parser exists only for sports the domain lists.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.parser;

import java.time.LocalDateTime;

import org.springframework.stereotype.Component;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.LiveCategoriesParser;
import ru.brivaren.melbet.overview.LiveOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.parser.EventDetailsParser;

@Component
public class ParserFactory {

  public AbstractOverviewParser overviewParser(Domain domain, LocalDateTime dateTime) {
    return new LiveOverviewParser(domain, dateTime);
  }

  public EventDetailsParser detailsParser(Domain domain, Integer sportId) {
    // Returns null rather than throwing for an unlisted sport, so callers must check the result.
    // For example, sport 99 against a domain listing only sport 1 gets null.
    return domain.getSports().contains(sportId) ? new EventDetailsParser() : null;
  }

  public AbstractCategoriesParser categoriesParser(Domain domain) {
    return new LiveCategoriesParser();
  }
}
