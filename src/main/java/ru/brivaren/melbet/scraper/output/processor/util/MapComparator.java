package ru.brivaren.melbet.scraper.output.processor.util;

import java.util.Map;
import java.util.stream.Collectors;

public final class MapComparator {

    private MapComparator() {
    }

    /**
     * The entries of {@code newMap} that {@code oldMap} lacks or holds with another value.
     */
    public static <K, V> Map<K, V> diff(Map<K, V> oldMap, Map<K, V> newMap) {
        // Old {W1=1.85, X=3.4} and new {W1=1.9, X=3.4} give {W1=1.9}; keys only in oldMap are
        // ignored, and a null new value throws.
        return newMap.entrySet().stream()
                .filter(e -> !e.getValue().equals(oldMap.get(e.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
