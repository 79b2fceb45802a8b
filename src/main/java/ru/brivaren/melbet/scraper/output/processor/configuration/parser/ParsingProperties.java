/*
 * Binds the configured site domains under parsing and maps a page url to its domain by prefix.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.parser;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import ru.brivaren.melbet.overview.pageobjects.Domain;

@Data
@ConfigurationProperties("parsing")
public class ParsingProperties {
  private List<Domain> domains;

  public Domain getDomainByUrl(String url) {
    // The first domain, in configured order, whose url is a prefix of the given url wins. No match
    // throws IllegalArgumentException naming the url.
    return domains.stream()
        .filter(domain -> url.startsWith(domain.getUrl()))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException(String.format("Domain not found for url \"%s\"", url)));
  }
}
