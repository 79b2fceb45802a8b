/*
 * Runs the built topology in TopologyTestDriver with redis.port set to 1, so every task save or
 * delete fails to connect. Streams auto-startup is off, so only the driver runs the topology. The
 * test feeds a categories page and then a finished event page, and checks that the Redis failure
 * on the first does not stop the second from producing its state.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.Properties;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TestInputTopic;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.TopologyTestDriver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.config.KafkaStreamsConfiguration;

/**
 * With Redis down, the handlers log and the stream goes on.
 */
@SpringBootTest(properties = {"spring.kafka.streams.auto-startup=false", "redis.port=1"})
class TopologyConfigurationRedisDownTest {

  @Autowired
  private Topology topology;
  @Autowired
  private KafkaStreamsConfiguration defaultKafkaStreamsConfig;

  @Test
  void tasksThatCannotBeSavedOrDeletedDoNotStopTheStream(@TempDir Path stateDir) {
    Properties props = defaultKafkaStreamsConfig.asProperties();
    // A temporary state directory for each test keeps the persistent stores apart from other runs.
    props.put(StreamsConfig.STATE_DIR_CONFIG, stateDir.toString());
    try (TopologyTestDriver driver = new TopologyTestDriver(topology, props)) {
      TestInputTopic<String, String> input = driver.createInputTopic("scraper-output",
          new StringSerializer(), new StringSerializer());
      var states = driver.createOutputTopic("event-state", new StringDeserializer(), new StringDeserializer());
      String url = "\"url\":\"https://melbet.com/en/live/football/1-a/\",\"redirectedUrl\":\"https://melbet.com/en/live/football/1-a/\"";

      // The one link, 2-b/, resolves against the page url to /1-a/2-b/, so the categories step
      // tries to save a task for championship 2, and that save cannot reach Redis.
      input.pipeInput("1", "{\"taskType\":\"LIVE_CATEGORIES\"," + url + ",\"sportId\":1,"
          + "\"content\":\"<a class='c-events__liga' href='2-b/'>B</a>\"}");
      // Two team names plus a finished marker, so this page's handling also tries to remove event
      // 7's task from Redis.
      input.pipeInput("7", "{\"taskType\":\"LIVE_DETAIL\"," + url + ",\"sportId\":1,\"content\":\""
          + "<b class='c-scoreboard-team__name'>A</b><b class='c-scoreboard-team__name'>B</b>"
          + "<b class='c-scoreboard-finished'></b>\"}");

      // Exactly one state, with status finished, shows that the failed Redis calls neither stopped
      // the stream nor dropped this record.
      assertThat(states.readValuesToList()).containsExactly("{\"home\":\"A\",\"away\":\"B\",\"status\":\"finished\"}");
    }
  }
}
