package ru.brivaren.melbet.scraper.common.domain;

public enum TaskType {
    LIVE_CATEGORIES,
    LIVE_OVERVIEW,
    LIVE_DETAIL;

    /**
     * The type of the tasks that a page of this type yields, or null.
     */
    public TaskType getGeneratedType() {
        // The chain runs categories, then overview, then detail; detail pages generate no tasks.
        switch (this) {
            case LIVE_CATEGORIES:
                return LIVE_OVERVIEW;
            case LIVE_OVERVIEW:
                return LIVE_DETAIL;
            default:
                return null;
        }
    }
}
