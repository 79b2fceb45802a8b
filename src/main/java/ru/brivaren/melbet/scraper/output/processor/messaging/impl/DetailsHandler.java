/*
 * Turns live-detail scraper output into parsed event details and fans them out to several output
 * topics. Each incoming record is stamped with start and host headers, then parsed once into a
 * stream keyed by sport and event id. From that one stream, four branches run independently.
 * Finished events remove their monitoring task. Every event writes its state, live events write
 * their score, and live or pre-match events write the odds that changed, one record per outcome.
 * Each output record gets an end-time header just before it is sent.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.springframework.kafka.support.serializer.JsonSerde;

import redis.clients.jedis.exceptions.JedisException;

import ru.brivaren.melbet.kafka.streams.DateTimeHeaderInjector;
import ru.brivaren.melbet.kafka.streams.HeaderInjector;
import ru.brivaren.melbet.kafka.streams.HeaderTransformer;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.scraper.output.processor.util.KafkaStreamErrorHandling;
import ru.brivaren.melbet.scraper.output.processor.util.ScraperOutputErrorStreamConsumerFactory;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;
import ru.brivaren.melbet.support.kafka.serde.EventKeySerde;
import ru.brivaren.melbet.support.kafka.serde.OddsKeySerde;

@Slf4j
@RequiredArgsConstructor
public class DetailsHandler implements BiConsumer<KStream<String, ScraperOutputDto>, TaskType> {
  /**
   * Header names: the id carries the host name, the start time is set when the record enters, and
   * the end time is set just before each output topic.
   */
  private static final String HEADER_ID = "sop.id";
  private static final String HEADER_START = "sop.start";
  private static final String HEADER_END = "sop.end";
  /**
   * Only events with these statuses have their odds tracked and published.
   */
  private static final Set<String> STATUSES_WITH_ODDS_SUPPORT = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList("live", "preMatch"))
  );

  private final ParsingProperties parsingProperties;
  private final ScraperKafkaProperties scraperKafkaProperties;
  private final StreamsBuilder streamsBuilder;

  private final ParsingService parsingService;
  private final ObjectMapper objectMapper;
  private final MonitoringTaskService monitoringTaskService;
  private final ScraperOutputErrorStreamConsumerFactory scraperOutputErrorStreamConsumerFactory;

  /**
   * Start headers are added before parsing, so every stream derived from this one carries them.
   * The four branches all read the same parsed stream, and their order here does not gate one
   * another.
   */
  @Override
  public void accept(KStream<String, ScraperOutputDto> kStream, TaskType taskType) {
    kStream = injectStartHeaders(kStream);
    KStream<EventKey, ParsedEventDetails> eventKafkaStream = mapToParsedKafkaStream(kStream);
    processFinished(eventKafkaStream);
    sendToEventState(eventKafkaStream);
    sendToEventScore(eventKafkaStream);
    sendToOutcomeOdds(eventKafkaStream, taskType);
  }

  /**
   * The input record key is used as the event id. Parsing runs through
   * KafkaStreamErrorHandling.map, which also takes a fresh error consumer from the factory for
   * each stream built.
   */
  private KStream<EventKey, ParsedEventDetails> mapToParsedKafkaStream(
      KStream<String, ScraperOutputDto> kStream
  ) {
    return KafkaStreamErrorHandling.map(
        kStream,
        (k, v) -> {
            // The site domain is chosen from the page URL and passed to the parser with the raw
            // HTML.
            Domain domain = parsingProperties.getDomainByUrl(v.getUrl());
            ParsedEventDetails event = parsingService.parseDetails(ParsingTarget.builder()
                    .domain(domain)
                    .sportId(v.getSportId())
                    .url(v.getUrl())
                    .redirectedUrl(v.getRedirectedUrl())
                    .html(v.getContent())
                    .build()
            );
            // For example, input key "123" with sportId 1 gives EventKey(sportId=1,
            // eventId="123"); this key is reused for every output topic.
            EventKey eventKey = EventKey.builder()
                    .sportId(v.getSportId())
                    .eventId(k)
                    .build();
            return new KeyValue<>(eventKey, event);
        },
        scraperOutputErrorStreamConsumerFactory.create()
    );
  }

  /**
   * Every parsed event produces a state record, whatever its status, including finished events.
   */
  private void sendToEventState(KStream<EventKey, ParsedEventDetails> kStream) {
    KStream<EventKey, EventState> eventStateKafkaStream = kStream
        .mapValues(v -> EventState.builder()
            .home(v.getHomeTeam())
            .away(v.getAwayTeam())
            .status(v.getStatus())
            .build()
        );
    injectEndHeaders(eventStateKafkaStream).to(
        scraperKafkaProperties.getBindings().getEventStateTopic(),
        Produced.with(
            new EventKeySerde(),
            new JsonSerde<>(EventState.class, objectMapper)
        )
    );
  }

  private void sendToEventScore(KStream<EventKey, ParsedEventDetails> kStream) {
    // The constant-first equals means a null status is simply filtered out.
    KStream<EventKey, EventScore> eventScoreKafkaStream = kStream
        .filter((eventKey, parsedEventDetails) -> "live".equals(parsedEventDetails.getStatus()))
        .mapValues(v -> EventScore.builder()
            .duration(v.getMatchTime())
            .score(v.getScore())
            .build()
        );
    injectEndHeaders(eventScoreKafkaStream).to(
        scraperKafkaProperties.getBindings().getEventScoreTopic(),
        Produced.with(
            new EventKeySerde(),
            new JsonSerde<>(EventScore.class, objectMapper)
        )
    );
  }

  /**
   * The transformer compares each event's odds with the odds it stored for that event, and empty
   * maps are dropped. For example, odds {A=1.5, B=2.0} become two records, keyed (sport, event, A)
   * and (sport, event, B), with values 1.5 and 2.0.
   */
  private void sendToOutcomeOdds(KStream<EventKey, ParsedEventDetails> kStream, TaskType taskType) {
    KStream<EventKey, ParsedEventDetails> filteredKafkaStream = kStream
        .filter((eventKey, parsedEventDetails)
            -> STATUSES_WITH_ODDS_SUPPORT.contains(parsedEventDetails.getStatus()));
    KStream<OddsKey, Double> changedOdds = new DetailsTransformer(taskType, scraperKafkaProperties)
        .transformStream(
            streamsBuilder,
            filteredKafkaStream
        )
        .filter((k, v) -> !v.getOdds().isEmpty())
        .flatMap((key, value) -> value.getOdds().entrySet().stream()
            .map(e -> {
              OddsKey oddsKey = OddsKey.builder()
                      .sportId(key.getSportId())
                      .eventId(key.getEventId())
                      .outcome(e.getKey())
                      .build();
              return KeyValue.pair(oddsKey, e.getValue());
            })
            .collect(Collectors.toList()));

    injectEndHeaders(changedOdds).to(
        scraperKafkaProperties.getBindings().getOutcomeOddsTopic(),
        Produced.with(
            new OddsKeySerde(),
            new Serdes.DoubleSerde()
        )
    );
  }

  /**
   * A finished event deletes its monitoring task by event id. Redis errors are only logged, so a
   * Redis outage does not fail the stream.
   */
  private void processFinished(KStream<EventKey, ParsedEventDetails> kStream) {
    kStream.filter((eventKey, parsedEventDetails)
            -> "finished".equals(parsedEventDetails.getStatus()))
        .foreach((eventKey, parsedEventDetails) -> {
          try {
            log.debug("deleteTask: {}", eventKey.getEventId());
            monitoringTaskService.deleteTask(eventKey.getEventId());
          } catch (JedisException e) {
            log.warn("Cannot connect to Redis: {}", e.getMessage());
          }
        });
  }

  private static <K, V> KStream<K, V> injectStartHeaders(KStream<K, V> stream) {
    // The host name is resolved once, when the topology is built, and the same bytes are reused
    // for every record. getBytes uses the platform default charset.
    byte[] hostName = getHostName().getBytes();
    return new HeaderTransformer()
        .add(new DateTimeHeaderInjector(HEADER_START))
        .add(new HeaderInjector(HEADER_ID, () -> hostName))
        .apply(stream);
  }

  private static String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      log.warn("Cannot get hostname", e);
      // If the host cannot be resolved, the id header falls back to this fixed name instead of
      // failing the topology build.
      return "undefined";
    }
  }

  private static <K, V> KStream<K, V> injectEndHeaders(KStream<K, V> stream) {
    return new HeaderTransformer(new DateTimeHeaderInjector(HEADER_END)).apply(stream);
  }
}
