/*
 * Builds the Kafka Streams setup for scraper output: the streams client settings and the
 * processing topology. The topology reads JSON records from the input topic and drops those with
 * blank content. It then routes each record by task type to one of three handlers, which are also
 * created here as beans. The details handler is given the same StreamsBuilder as the topology, so
 * everything it adds to that builder lands in the one built topology.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.processor.WallclockTimestampExtractor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafkaStreams;
import org.springframework.kafka.config.KafkaStreamsConfiguration;
import org.springframework.kafka.support.KafkaStreamBrancher;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.util.StringUtils;

import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.DetailsHandler;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.LiveCategoriesHandler;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.LiveOverviewHandler;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.scraper.output.processor.util.ScraperOutputErrorStreamConsumerFactory;

@Slf4j
@Configuration
@Profile("!test")
@RequiredArgsConstructor
@EnableKafkaStreams
public class TopologyConfiguration {
  private final ObjectMapper objectMapper;
  private final ScraperKafkaProperties scraperKafkaProperties;
  private final StaticTaskService staticTaskService;
  private final ParsingService parsingService;
  private final ParsingProperties parsingProperties;
  private final MonitoringTaskService monitoringTaskService;
  private final ScraperOutputErrorStreamConsumerFactory scraperOutputErrorStreamConsumerFactory;

  @Bean(name = "defaultKafkaStreamsConfig")
  KafkaStreamsConfiguration getStreamsConfig() {
    Map<String, Object> props = new HashMap<>();
    ScraperKafkaProperties.Props configProps = scraperKafkaProperties.getProps();
    // A cache size of zero turns off record caching, so each update is forwarded downstream at
    // once instead of being merged and flushed later.
    props.put(StreamsConfig.CACHE_MAX_BYTES_BUFFERING_CONFIG, 0);
    props.put(StreamsConfig.CLIENT_ID_CONFIG, configProps.getClientId());
    props.put(StreamsConfig.APPLICATION_ID_CONFIG, configProps.getApplicationId());
    props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, configProps.getBootstrapServers());
    props.put(StreamsConfig.REPLICATION_FACTOR_CONFIG, scraperKafkaProperties.getReplicationFactor());
    // Records are stamped with processing wall-clock time rather than any timestamp carried in the
    // message.
    props.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, WallclockTimestampExtractor.class);
    props.put(AdminClientConfig.RETRIES_CONFIG, configProps.getRetries());
    props.put(StreamsConfig.RETRY_BACKOFF_MS_CONFIG, configProps.getRetryBackoffMs());
    // A record that cannot be deserialized is logged and skipped, so one bad message does not stop
    // the stream thread.
    props.put(StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG, LogAndContinueExceptionHandler.class);
    // Security settings are added only when a JAAS config is given; an empty value means a plain
    // connection. The value must not be null, or isEmpty throws.
    if (!configProps.getSaslJaasConfig().isEmpty()) {
      props.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
      props.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
      props.put(SaslConfigs.SASL_JAAS_CONFIG, configProps.getSaslJaasConfig());
      // With SASL on, the producer retries and blocks with no practical limit, and each request
      // may wait up to 300000 ms (five minutes).
      props.put(StreamsConfig.producerPrefix(ProducerConfig.RETRIES_CONFIG), Integer.MAX_VALUE);
      props.put(StreamsConfig.producerPrefix("confluent.batch.expiry.ms"), Long.MAX_VALUE);
      props.put(StreamsConfig.producerPrefix("request.timeout.ms"), 300000);
      props.put(StreamsConfig.producerPrefix("max.block.ms"), Long.MAX_VALUE);
    }
    return new KafkaStreamsConfiguration(props);
  }

  @Bean
  public Topology buildTopology(@Autowired StreamsBuilder streamsBuilder) {
    KStream<String, ScraperOutputDto> dtoStream = streamsBuilder
        .stream(scraperKafkaProperties.getBindings().getInputTopic(),
            Consumed.with(Serdes.String(),
                new JsonSerde<>(ScraperOutputDto.class, objectMapper)));
    // Both stores are registered on the shared builder before the branches are wired.
    LiveCategoriesHandler.buildStore(streamsBuilder);
    LiveOverviewHandler.buildStore(streamsBuilder);
    // The brancher sends each record to the first predicate it matches. There is no default
    // branch, so records of any other task type are dropped. The hasText filter runs first and
    // removes null, empty and whitespace-only content.
    new KafkaStreamBrancher<String, ScraperOutputDto>()
        .branch((key, output) -> output.getTaskType() == TaskType.LIVE_OVERVIEW,
            ks -> liveOverviewHandler().accept(ks, TaskType.LIVE_OVERVIEW))
        .branch((key, output) -> output.getTaskType() == TaskType.LIVE_DETAIL,
            ks -> detailsHandler(streamsBuilder).accept(ks, TaskType.LIVE_DETAIL))
        .branch((key, output) -> output.getTaskType() == TaskType.LIVE_CATEGORIES,
            ks -> liveCategoriesHandler().accept(ks, TaskType.LIVE_CATEGORIES))
        .onTopOf(dtoStream
            .filter((k, v) -> StringUtils.hasText(v.getContent())));
    // Build runs only after every branch and store has been added, so the returned topology
    // includes them all.
    return streamsBuilder.build();
  }

  @Bean
  public DetailsHandler detailsHandler(StreamsBuilder streamsBuilder) {
    return new DetailsHandler(
        parsingProperties,
        scraperKafkaProperties,
        streamsBuilder,
        parsingService,
        objectMapper,
        monitoringTaskService,
        scraperOutputErrorStreamConsumerFactory
    );
  }

  @Bean
  public LiveOverviewHandler liveOverviewHandler() {
    return new LiveOverviewHandler(
        objectMapper,
        parsingProperties,
        parsingService,
        monitoringTaskService,
        scraperOutputErrorStreamConsumerFactory
    );
  }

  @Bean
  public LiveCategoriesHandler liveCategoriesHandler() {
    return new LiveCategoriesHandler(
        parsingProperties,
        parsingService,
        monitoringTaskService,
        scraperOutputErrorStreamConsumerFactory

    );
  }
}
