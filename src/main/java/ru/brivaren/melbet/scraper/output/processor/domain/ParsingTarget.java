/*
 * An immutable, builder-made bundle for a loaded page: its domain, sport, requested and redirected
 * urls, and HTML.
 */
package ru.brivaren.melbet.scraper.output.processor.domain;

import lombok.Builder;
import lombok.Value;

import ru.brivaren.melbet.overview.pageobjects.Domain;

@Value
@Builder
public class ParsingTarget {

    Domain domain;

    Integer sportId;

    String url;

    String redirectedUrl;

    String html;
}
