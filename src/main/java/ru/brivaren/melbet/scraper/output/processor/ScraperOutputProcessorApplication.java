/*
 * Boots the Spring application. Component scanning covers the whole scraper package tree, so the
 * shared Redis and task beans load, and @ConfigurationProperties classes are found by scanning.
 */
package ru.brivaren.melbet.scraper.output.processor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

@SpringBootApplication(scanBasePackages = "ru.brivaren.melbet.scraper")
@ConfigurationPropertiesScan
public class ScraperOutputProcessorApplication {

    public static void main(String[] args) {
        SpringApplication.run(ScraperOutputProcessorApplication.class, args);
    }
}
