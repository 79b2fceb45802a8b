/*
 * Parses each scraped page in the stream into a list of categories and acts on the result. An
 * empty list deletes the monitoring task stored under the record's key. A non-empty list is split
 * into single categories and deduplicated by category id over a five-minute window, and each
 * category left is saved as an active task of the generated task type. buildStore must add the
 * dedup window store to the same StreamsBuilder before accept builds the topology, because
 * saveTasks connects that store by name.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import java.time.Duration;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.state.StoreBuilder;
import org.apache.kafka.streams.state.Stores;
import org.apache.kafka.streams.state.WindowStore;
import org.springframework.kafka.support.KafkaStreamBrancher;

import redis.clients.jedis.exceptions.JedisException;

import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.scraper.output.processor.util.DeduplicationTransformer;
import ru.brivaren.melbet.scraper.output.processor.util.KafkaStreamErrorHandling;
import ru.brivaren.melbet.scraper.output.processor.util.ScraperOutputErrorStreamConsumerFactory;

/**
 * Business logic for scraper output messages parsed into category lists.
 */
@Slf4j
@AllArgsConstructor
public class LiveCategoriesHandler implements BiConsumer<KStream<String, ScraperOutputDto>, TaskType> {

    /**
     * Used both as the store's retention period and window size and, converted to milliseconds (5
     * min = 300000 ms), as the interval given to the dedup transformer.
     */
    public static final Duration CATEGORIES_WINDOW_DURATION = Duration.ofMinutes(5L);

    /**
     * Links the store registered in buildStore to the transformValues call in saveTasks, so both
     * places must use this same name for the transformer to reach the store.
     */
    public static final String CATEGORIES_STORE_NAME = "categories-dedup-store";

    private final ParsingProperties parsingProperties;

    private final ParsingService parsingService;

    private final MonitoringTaskService monitoringTaskService;

    private final ScraperOutputErrorStreamConsumerFactory scraperOutputErrorStreamConsumerFactory;

    /**
     * Registers a persistent window store with String keys and Long values; retainDuplicates is
     * false, so a later write for the same key and timestamp overwrites the earlier one.
     */
    public static void buildStore(StreamsBuilder streamsBuilder) {
        StoreBuilder<WindowStore<String, Long>> dedupStoreBuilder = Stores
                .windowStoreBuilder(Stores.persistentWindowStore(
                        CATEGORIES_STORE_NAME, CATEGORIES_WINDOW_DURATION, CATEGORIES_WINDOW_DURATION, false),
                Serdes.String(), Serdes.Long());

        streamsBuilder.addStateStore(dedupStoreBuilder);
    }

    @Override
    public void accept(KStream<String, ScraperOutputDto> categoriesStream, TaskType taskType) {

        // Parsing runs inside KafkaStreamErrorHandling.mapValues and keeps the record key; a fresh
        // error-stream consumer from the factory is passed in alongside the parsing lambda.
        KStream<String, List<Category>> categoryListStream =
                KafkaStreamErrorHandling.mapValues(categoriesStream,
                        (key, value) -> {
                            // The domain is looked up from the original URL, while the redirected
                            // URL is only copied into the parsing target.
                            Domain domain = parsingProperties.getDomainByUrl(value.getUrl());
                            return parsingService.parseCategories(
                                    ParsingTarget.builder()
                                            .domain(domain)
                                            .url(value.getUrl())
                                            .redirectedUrl(value.getRedirectedUrl())
                                            .sportId(value.getSportId())
                                            .html(value.getContent())
                                            .build());
                        },
                        scraperOutputErrorStreamConsumerFactory.create());

        // Records whose category list is empty go to processNoEvents; every other record falls to
        // the default branch and is turned into tasks with the caller's task type.
        new KafkaStreamBrancher<String, List<Category>>()
                .branch((key, value) ->
                        value.isEmpty(), this::processNoEvents)
                .defaultBranch(s -> saveTasks(s, taskType))
                .onTopOf(categoryListStream);
    }

    /**
     * flatMapValues emits one record per category under the page's key, and the transformer gets
     * the window in milliseconds, a key extractor returning the category id, and the store name.
     * Records the transformer turns into null are dropped by the filter before any task is saved.
     */
    private void saveTasks(KStream<String, List<Category>> categoryListStream, TaskType taskType) {
        categoryListStream
                .flatMapValues(value -> value)
                .transformValues(() ->
                                new DeduplicationTransformer<>(
                                        CATEGORIES_WINDOW_DURATION.toMillis(),
                                        (String key, Category category) -> category.getId(),
                                        CATEGORIES_STORE_NAME),
                        CATEGORIES_STORE_NAME)
                .filter((key, value) -> value != null)
                .foreach((key, value) -> saveOverviewTask(value, taskType));
    }

    private void saveOverviewTask(Category category, TaskType taskType) {
        // The saved task gets the type generated from the incoming one, and its locator is taken
        // from the domain of the category's own URL for that new type.
        TaskType newTaskType = taskType.getGeneratedType();
        Domain domain = parsingProperties.getDomainByUrl(category.getUrl());
        Task task = new Task();
        // The task id is the category id, so the same category always maps to the same task id.
        task.setId(category.getId());
        task.setUrl(category.getUrl());
        task.setSportId(category.getSportId());
        task.setLocator(domain.getLocatorByTaskType(newTaskType));
        task.setTaskType(newTaskType);
        task.setIsActive(true);
        // A Redis failure is only logged, so this category is not retried and the stream goes on;
        // other exceptions are not caught here.
        try {
            log.debug("saveTask: {}", task);
            monitoringTaskService.saveTask(task);
        } catch (JedisException e) {
            log.warn("Cannot connect to Redis: {}", e.getMessage());
        }
    }

    /**
     * Deletes the task by the key of the record whose page produced no categories; a Redis failure
     * is logged and that record is skipped.
     */
    private void processNoEvents(KStream<String, List<Category>> categoryListStream) {
        categoryListStream.foreach((eventKey, value) -> {
            try {
                log.debug("deleteTask: {}", eventKey);
                monitoringTaskService.deleteTask(eventKey);
            } catch (JedisException e) {
                log.warn("Cannot connect to Redis: {}", e.getMessage());
            }
        });
    }
}
