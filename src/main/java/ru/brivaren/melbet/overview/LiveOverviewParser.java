/*
 * Turns each event link on a championship's live page into a ParsedEvent with the link's numeric
 * id and absolute url, and reads neither the domain nor the dateTime it passes up.
 */
package ru.brivaren.melbet.overview;

import java.time.LocalDateTime;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

/**
 * The events of a championship's live page.
 */
public class LiveOverviewParser extends AbstractOverviewParser {

    public LiveOverviewParser(Domain domain, LocalDateTime dateTime) {
        super(domain, dateTime);
    }

    @Override
    public Stream<ParsedEvent> parse(Document document, String pageUrl) {
        // Duplicate links yield duplicate events. For example, a href of 7-a-b/ on page /1-a/
        // resolves to /1-a/7-a-b/ with id 7.
        return parseLinks(document, pageUrl, "a.c-events__name", (id, url) -> new ParsedEvent(id, url, null));
    }
}
