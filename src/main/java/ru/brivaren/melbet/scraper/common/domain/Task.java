package ru.brivaren.melbet.scraper.common.domain;

import lombok.Data;

/**
 * A monitoring task, which the scraper reads from Redis.
 */
@Data
public class Task {

    private String id;

    private String url;

    private Integer sportId;

    private String locator;

    private TaskType taskType;

    /**
     * A boxed Boolean, so JSON that lacks the field reads as null.
     */
    private Boolean isActive;
}
