/*
 * Turns each championship link on a live sport page into a Category that carries the link's
 * numeric id and absolute url, and leaves the sport id null.
 */
package ru.brivaren.melbet.overview;

import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.pageobjects.Category;

/**
 * The championships of a sport's live page.
 */
public class LiveCategoriesParser extends AbstractCategoriesParser {

    @Override
    public Stream<Category> parse(Document document, String pageUrl) {
        return AbstractOverviewParser.parseLinks(document, pageUrl, "a.c-events__liga",
                (id, url) -> new Category(id, url, null));
    }
}
