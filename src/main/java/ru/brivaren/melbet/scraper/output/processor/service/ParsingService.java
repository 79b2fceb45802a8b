/*
 * Parses one loaded page in one of three ways: an overview page into events by id, an event page
 * into details, and a categories page into championships.
 */
package ru.brivaren.melbet.scraper.output.processor.service;

import java.util.List;

import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;

public interface ParsingService {

    SportEventMap parseOverview(ParsingTarget parsingTarget);

    ParsedEventDetails parseDetails(ParsingTarget parsingTarget);

    List<Category> parseCategories(ParsingTarget parsingTarget);
}
