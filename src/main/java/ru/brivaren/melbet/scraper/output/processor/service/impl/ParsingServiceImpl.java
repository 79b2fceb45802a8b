/*
 * Turns a ParsingTarget's raw HTML into domain objects: the page is parsed with Jsoup, and the
 * document, together with the redirected URL, is handed to a parser that ParserFactory picks by
 * the target's domain (and, for details, by its sport id). Overview events and categories are
 * stamped with the target's sport id before they are collected. The details and categories lookups
 * throw IllegalStateException at once when the factory returns null.
 */
package ru.brivaren.melbet.scraper.output.processor.service.impl;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.stereotype.Service;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParserFactory;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;

@Service
@RequiredArgsConstructor
public class ParsingServiceImpl implements ParsingService {

    private final ParserFactory parserFactory;

    @Override
    public SportEventMap parseOverview(ParsingTarget parsingTarget) {
        Document doc = Jsoup.parse(parsingTarget.getHtml());

        // The factory is given the current time on every call, so each overview parse is anchored
        // to the moment it runs, not to when the page was fetched.
        AbstractOverviewParser overviewParser = parserFactory
                .overviewParser(parsingTarget.getDomain(), LocalDateTime.now());
        // Events are keyed by id into a SportEventMap; when ids repeat, the merge function keeps
        // the first event seen, e.g. parsed ids 7, 9, 7 give two entries and the map holds the
        // first event with id 7.
        return overviewParser.parse(doc, parsingTarget.getRedirectedUrl())
                .map(e -> e.withSportId(parsingTarget.getSportId()))
                .collect(Collectors.toMap(ParsedEvent::getId, Function.identity(), (e1, e2) -> e1, SportEventMap::new));
    }

    @Override
    public ParsedEventDetails parseDetails(ParsingTarget parsingTarget) {
        EventDetailsParser detailsParser = parserFactory.detailsParser(parsingTarget.getDomain(), parsingTarget.getSportId());
        // Checked before the HTML is parsed, so an unsupported domain and sport pair fails without
        // parsing work; the message names the domain URL and the sport id.
        if (detailsParser == null) {
            throw new IllegalStateException(
                    String.format("EventDetailsParser not found for domain \"%s\", sport \"%s\"",
                            parsingTarget.getDomain().getUrl(), parsingTarget.getSportId()));
        }

        Document doc = Jsoup.parse(parsingTarget.getHtml());
        return detailsParser.parse(doc, parsingTarget.getRedirectedUrl());
    }

    @Override
    public List<Category> parseCategories(ParsingTarget parsingTarget) {
        AbstractCategoriesParser categoriesParser = parserFactory.categoriesParser(parsingTarget.getDomain());
        if (categoriesParser == null) {
            throw new IllegalStateException(
                    String.format("AbstractCategoriesParser not found for domain \"%s\"",
                            parsingTarget.getDomain().getUrl()));
        }

        Document doc = Jsoup.parse(parsingTarget.getHtml());
        // Unlike the overview path, categories keep the parser's order and any repeats, since they
        // are gathered into a plain list rather than keyed by id.
        return categoriesParser.parse(doc, parsingTarget.getRedirectedUrl())
                .map(c -> c.withSportId(parsingTarget.getSportId()))
                .collect(Collectors.toList());
    }
}
