/*
 * Parses each scraped page in the stream into a map of sport events and acts on the result. An
 * empty map deletes the monitoring task stored under the record's key. A non-empty map is split
 * into one record per entry, re-keyed by the map key and deduplicated on that key over a
 * five-minute window, and each event left is saved as an active task of the generated task type.
 * buildStore must add the dedup window store to the same StreamsBuilder before accept builds the
 * topology, because saveTasks connects that store by name.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.state.StoreBuilder;
import org.apache.kafka.streams.state.Stores;
import org.apache.kafka.streams.state.WindowStore;
import org.springframework.kafka.support.KafkaStreamBrancher;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerde;

import redis.clients.jedis.exceptions.JedisException;

import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.scraper.output.processor.util.DeduplicationTransformer;
import ru.brivaren.melbet.scraper.output.processor.util.KafkaStreamErrorHandling;
import ru.brivaren.melbet.scraper.output.processor.util.ScraperOutputErrorStreamConsumerFactory;

/**
 * Business logic for scraper output messages parsed into SportEventMap.
 */
@Slf4j
@AllArgsConstructor
public class LiveOverviewHandler implements BiConsumer<KStream<String, ScraperOutputDto>, TaskType> {

    /**
     * Used both as the store's retention period and window size and, as 300000 ms, as the interval
     * given to the dedup transformer.
     */
    public static final Duration OVERVIEW_WINDOW_DURATION = Duration.ofMinutes(5L);

    /**
     * Must match the name passed to transformValues in saveTasks so the transformer is connected
     * to the store registered in buildStore.
     */
    public static final String OVERVIEW_STORE_NAME = "overview-dedup-store";

    private final ObjectMapper objectMapper;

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
                        OVERVIEW_STORE_NAME, OVERVIEW_WINDOW_DURATION, OVERVIEW_WINDOW_DURATION, false),
                Serdes.String(), Serdes.Long());

        streamsBuilder.addStateStore(dedupStoreBuilder);
    }

    @Override
    public void accept(KStream<String, ScraperOutputDto> stream, TaskType taskType) {

        // Builds a JSON serde for SportEventMap with the injected ObjectMapper; configure limits
        // deserialization to the listed trusted package, and its false argument marks the serde as
        // a value serde.
        final JsonSerde<SportEventMap> sportEventMapSerde = new JsonSerde<>(SportEventMap.class, objectMapper);
        sportEventMapSerde.configure(
                Collections.singletonMap(JsonDeserializer.TRUSTED_PACKAGES,
                        "ru.brivaren.melbet.scraper.output.processor.domain.pageobjects"),
                false);

        // Parsing runs inside KafkaStreamErrorHandling.mapValues and keeps the page's record key;
        // a fresh error-stream consumer from the factory is passed in with the lambda.
        KStream<String, SportEventMap> overviewKafkaStream =
                KafkaStreamErrorHandling.mapValues(stream,
                        (key, value) -> {
                            // The domain comes from the original URL, while the redirected URL is
                            // only copied into the parsing target.
                            Domain domain = parsingProperties.getDomainByUrl(value.getUrl());
                            return parsingService.parseOverview(
                                    ParsingTarget.builder()
                                            .domain(domain)
                                            .sportId(value.getSportId())
                                            .url(value.getUrl())
                                            .redirectedUrl(value.getRedirectedUrl())
                                            .html(value.getContent())
                                            .build());
                        },
                        scraperOutputErrorStreamConsumerFactory.create());

        // Records with an empty event map go to processNoEvents, and every other record falls to
        // the default branch and is saved as tasks.
        new KafkaStreamBrancher<String, SportEventMap>()
                .branch((key, value) ->
                        value.isEmpty(), this::processNoEvents)
                .defaultBranch(s -> saveTasks(s, taskType))
                .onTopOf(overviewKafkaStream);
    }

    /**
     * flatMap replaces the page key with each map entry's key, so one page with three events
     * yields three records keyed by those entry keys. Deduplication then uses that entry key, not
     * the event's id, and records the transformer turns into null are removed by the filter.
     */
    private void saveTasks(KStream<String, SportEventMap> overviewKafkaStream, TaskType taskType) {
        overviewKafkaStream
                .flatMap((key, eventsMap) -> eventsMap.entrySet().stream()
                        .map(e -> KeyValue.pair(e.getKey(), e.getValue()))
                        .collect(Collectors.toList()))
                .transformValues(() ->
                                new DeduplicationTransformer<>(
                                        OVERVIEW_WINDOW_DURATION.toMillis(),
                                        (String key, ParsedEvent value) -> key,
                                        OVERVIEW_STORE_NAME),
                        OVERVIEW_STORE_NAME)
                .filter((key, value) -> value != null)
                .foreach((key, value) -> saveSportEventTask(value, taskType));
    }

    /**
     * The task id comes from the parsed event's id, not from the map key used for deduplication,
     * and the locator is chosen for the generated task type on the domain of the event's URL.
     */
    private void saveSportEventTask(ParsedEvent sportEvent, TaskType taskType) {
        TaskType newTaskType = taskType.getGeneratedType();
        Domain domain = parsingProperties.getDomainByUrl(sportEvent.getUrl());
        Task task = new Task();
        task.setId(sportEvent.getId());
        task.setUrl(sportEvent.getUrl());
        task.setSportId(sportEvent.getSportId());
        task.setLocator(domain.getLocatorByTaskType(newTaskType));
        task.setTaskType(newTaskType);
        task.setIsActive(true);
        // Only the task id is logged here, and a Redis failure is logged without a retry, so the
        // stream keeps processing the next events.
        try {
            log.debug("saveTask: {}", task.getId());
            monitoringTaskService.saveTask(task);
        } catch (JedisException e) {
            log.warn("Cannot connect to Redis: {}", e.getMessage());
        }
    }

    /**
     * Deletes the task by the key of the page record whose event map was empty; a Redis failure is
     * logged and that record is skipped.
     */
    private void processNoEvents(KStream<String, SportEventMap> overviewKafkaStream) {
        overviewKafkaStream.foreach((eventKey, value) -> {
            try {
                log.debug("deleteTask: {}", eventKey);
                monitoringTaskService.deleteTask(eventKey);
            } catch (JedisException e) {
                log.warn("Cannot connect to Redis: {}", e.getMessage());
            }
        });
    }
}
