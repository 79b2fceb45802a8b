/*
 * Starts the whole application against an embedded Kafka broker, sends one event-page message to
 * the input topic, and waits for the single event-state record it should produce. Kafka Streams
 * local state is wiped at startup, so stores left by earlier runs cannot change the result. Redis
 * settings are left at their defaults, so a Redis server must be reachable there.
 */
package ru.brivaren.melbet.scraper.output.processor;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * The program starts against a Kafka broker and the real Redis, and a scraper message reaches its result.
 */
@SpringBootTest(properties = {
    "scraper.kafka.props.bootstrap-servers=${spring.embedded.kafka.brokers}",
    "spring.kafka.streams.cleanup.on-startup=true"})
@EmbeddedKafka(topics = {"scraper-output", "event-state", "event-score", "outcome-odds", "scraper-output-errors"})
class ScraperOutputProcessorApplicationTest {

    @Autowired
    private EmbeddedKafkaBroker broker;

    @Test
    void detailsPageReachesEventStateTopic() {
        // The page holds only two team names, with no time and no finished marker, so the expected
        // status is preMatch.
        String page = "<span class='c-scoreboard-team__name'>Arsenal</span>"
                + "<span class='c-scoreboard-team__name'>Chelsea</span>";
        // The record key and the url's last segment, 7-a-b, both carry 7, which matches eventId in
        // the expected key, and sportId 1 matches as well.
        String message = "{\"taskType\":\"LIVE_DETAIL\",\"url\":\"https://melbet.com/en/live/football/1-a/7-a-b/\","
                + "\"redirectedUrl\":\"https://melbet.com/en/live/football/1-a/7-a-b/\",\"sportId\":1,"
                + "\"content\":\"" + page + "\"}";
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(
                KafkaTestUtils.producerProps(broker), new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>("scraper-output", "7", message));
        }
        // consumerProps uses a fresh group with auto-commit off and earliest offset reset, so the
        // record sent before subscribing is still read.
        Map<String, Object> consumerProps = KafkaTestUtils.consumerProps("start-test", "false", broker);
        try (Consumer<String, String> consumer = new KafkaConsumer<>(
                consumerProps, new StringDeserializer(), new StringDeserializer())) {
            broker.consumeFromAnEmbeddedTopic(consumer, "event-state");
            // Allows up to 60 seconds for the streams application to start and process.
            // getSingleRecord fails if no record, or more than one, arrives.
            ConsumerRecord<String, String> state = KafkaTestUtils.getSingleRecord(consumer, "event-state",
                    Duration.ofSeconds(60));
            // Key and value are compared as exact strings, so any change in JSON field order or
            // spacing breaks the test.
            assertThat(state.key()).isEqualTo("{\"sportId\":1,\"eventId\":\"7\"}");
            assertThat(state.value()).isEqualTo("{\"home\":\"Arsenal\",\"away\":\"Chelsea\",\"status\":\"preMatch\"}");
        }
    }
}
