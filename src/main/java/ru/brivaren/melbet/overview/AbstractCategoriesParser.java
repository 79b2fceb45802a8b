package ru.brivaren.melbet.overview;

import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.pageobjects.Category;

/**
 * Parses the categories (championships) of a page.
 */
public abstract class AbstractCategoriesParser {

    /**
     * pageUrl is the base that relative links are resolved against.
     */
    public abstract Stream<Category> parse(Document document, String pageUrl);
}
