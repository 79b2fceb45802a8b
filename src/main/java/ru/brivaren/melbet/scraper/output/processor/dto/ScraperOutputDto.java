package ru.brivaren.melbet.scraper.output.processor.dto;

import lombok.Data;

import ru.brivaren.melbet.scraper.common.domain.TaskType;

/**
 * A page loaded by the scraper for a monitoring task.
 */
@Data
public class ScraperOutputDto {

    private TaskType taskType;

    private String url;

    private String redirectedUrl;

    private Integer sportId;

    /**
     * Raw page HTML; blank content is dropped, with no error record.
     */
    private String content;
}
