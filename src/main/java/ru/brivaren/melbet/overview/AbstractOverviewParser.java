package ru.brivaren.melbet.overview;

import java.net.URI;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

/**
 * Parses the events of an overview page.
 */
@RequiredArgsConstructor
public abstract class AbstractOverviewParser {

    /**
     * The digits that open the last path segment, with an optional trailing slash:
     * ".../88637-england-premier-league/" gives 88637, while ".../football/" gives no match.
     */
    private static final Pattern LAST_SEGMENT_ID = Pattern.compile("/(\\d+)[^/]*/?$");

    protected final Domain domain;

    protected final LocalDateTime dateTime;

    public abstract Stream<ParsedEvent> parse(Document document, String pageUrl);

    /**
     * Maps each link that the selector finds to (id, url): the url is made absolute against the page url,
     * the id is the leading digits of its last path segment; a link without an id is skipped.
     */
    protected static <T> Stream<T> parseLinks(Document document, String pageUrl, String selector,
                                              BiFunction<String, String, T> factory) {
        URI pageUri = URI.create(pageUrl);
        return document.select(selector).stream()
                .map(link -> pageUri.resolve(link.attr("href")))
                .map(uri -> {
                    Matcher matcher = LAST_SEGMENT_ID.matcher(uri.getPath());
                    // Null marks a link without an id, and the next step drops it.
                    return matcher.find() ? factory.apply(matcher.group(1), uri.toString()) : null;
                })
                .filter(Objects::nonNull);
    }
}
