package ru.brivaren.melbet.overview.pageobjects;

import java.util.List;
import java.util.Map;

import lombok.Data;

import ru.brivaren.melbet.scraper.common.domain.TaskType;

/**
 * A betting site (or its mirror): its url, the sports parsed there and the locators that the scraper waits for.
 */
@Data
public class Domain {

    /**
     * Used as a prefix of page urls by ParsingProperties.getDomainByUrl.
     */
    private String url;

    private List<Integer> sports;

    private Map<TaskType, String> locators;

    /**
     * Null when no locator is configured for the type.
     */
    public String getLocatorByTaskType(TaskType taskType) {
        return locators.get(taskType);
    }
}
