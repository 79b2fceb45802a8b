/*
 * Drives the application's topology record by record through TopologyTestDriver against a live
 * Redis. It checks four flows: categories pages create overview tasks, overview pages create
 * detail tasks, event pages publish state, score and changed odds, and bad pages go to the error
 * topic. Each test gets a new driver over a new state directory, and the task ids the tests use
 * are cleared from the Redis hash first, so no test sees another's tasks or remembered state.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.DoubleDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TestInputTopic;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.TopologyTestDriver;
import org.apache.kafka.streams.test.TestRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.config.KafkaStreamsConfiguration;
import org.springframework.kafka.support.serializer.JsonSerde;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;
import ru.brivaren.melbet.support.kafka.serde.EventKeySerde;
import ru.brivaren.melbet.support.kafka.serde.OddsKeySerde;

/**
 * The jobs of the topology that the program builds, on TopologyTestDriver and the real Redis.
 */
@SpringBootTest(properties = "spring.kafka.streams.auto-startup=false")
class TopologyConfigurationTest {
  private static final String SITE = "https://melbet.com";
  /**
   * Its last segment gives event id 9001, and its championship segment gives 88637.
   */
  private static final String EVENT_PAGE = SITE + "/en/live/football/88637-england-premier-league/9001-arsenal-chelsea/";

  @Autowired
  private Topology topology;
  @Autowired
  private KafkaStreamsConfiguration defaultKafkaStreamsConfig;
  @Autowired
  private ObjectMapper objectMapper;
  @Autowired
  private JedisPool jedisPool;
  /**
   * JUnit creates a new temporary directory for each test method, so every driver starts with
   * empty persistent stores.
   */
  @TempDir
  private Path stateDir;

  private TopologyTestDriver driver;
  private TestInputTopic<String, String> input;

  @BeforeEach
  void setUp() {
    Properties props = defaultKafkaStreamsConfig.asProperties();
    // Points the stores at the per-test directory instead of the configured state directory.
    props.put(StreamsConfig.STATE_DIR_CONFIG, stateDir.toString());
    driver = new TopologyTestDriver(topology, props);
    input = driver.createInputTopic("scraper-output", new StringSerializer(), new StringSerializer());
    try (Jedis jedis = jedisPool.getResource()) {
      // Removes every task id these tests write, so leftovers from an earlier run or test cannot
      // satisfy or break the assertions.
      jedis.hdel("tasks", "88637", "88638", "9001", "9002");
    }
  }

  @AfterEach
  void tearDown() {
    // Closing the driver releases the state stores held in the temporary directory.
    driver.close();
  }

  @Test
  void categoriesPageSavesOverviewTasksOnceAndEmptyPageDeletesTask() throws Exception {
    // One root-relative link and one page-relative link. Both resolve against the categories url
    // to absolute championship urls, with ids 88637 and 88638.
    String page = "<a class='c-events__liga' href='/en/live/football/88637-england-premier-league/'>EPL</a>"
        + "<a class='c-events__liga' href='88638-spain-la-liga/'>La Liga</a>";
    send("1", TaskType.LIVE_CATEGORIES, SITE + "/en/live/football/", 1, page);

    // A saved task carries its id, absolute url, sport 1, type LIVE_OVERVIEW and active true, and
    // its locator equals the link selector that the live overview parser uses.
    assertThat(task("88637")).isEqualTo(task("88637", SITE + "/en/live/football/88637-england-premier-league/",
        "a.c-events__name", TaskType.LIVE_OVERVIEW));
    assertThat(task("88638")).isEqualTo(task("88638", SITE + "/en/live/football/88638-spain-la-liga/",
        "a.c-events__name", TaskType.LIVE_OVERVIEW));

    // After the task is deleted, the same page is sent again and must not recreate it, so the
    // processor remembers championships it has already seen even though Redis no longer holds
    // them.
    hdel("88637");
    send("1", TaskType.LIVE_CATEGORIES, SITE + "/en/live/football/", 1, page);
    assertThat(task("88637")).isNull();

    // A categories page without championship links deletes the task named by the record key, here
    // 88638.
    send("88638", TaskType.LIVE_CATEGORIES, SITE + "/en/live/football/", 1, "<p>no championships</p>");
    assertThat(task("88638")).isNull();
  }

  @Test
  void overviewPageSavesDetailTasksOnceAndEmptyPageDeletesTask() throws Exception {
    // Two links to event 9001 and one to 9002. The duplicate must still leave exactly one task for
    // 9001.
    String page = "<a class='c-events__name' href='9001-arsenal-chelsea/'>1</a>"
        + "<a class='c-events__name' href='9001-arsenal-chelsea/'>2</a>"
        + "<a class='c-events__name' href='/en/live/football/88637-england-premier-league/9002-leeds-everton/'>3</a>";
    String championship = SITE + "/en/live/football/88637-england-premier-league/";
    send("88637", TaskType.LIVE_OVERVIEW, championship, 1, page);

    // Detail tasks use the .c-scoreboard locator. 9002's root-relative link resolves to the
    // championship url plus its own segment.
    assertThat(task("9001")).isEqualTo(task("9001", EVENT_PAGE, ".c-scoreboard", TaskType.LIVE_DETAIL));
    assertThat(task("9002")).isEqualTo(task("9002", championship + "9002-leeds-everton/", ".c-scoreboard",
        TaskType.LIVE_DETAIL));

    // As with championships, a resent page must not bring back a detail task that was deleted.
    hdel("9001");
    send("88637", TaskType.LIVE_OVERVIEW, championship, 1, page);
    assertThat(task("9001")).isNull();

    // A placeholder task for the championship makes its deletion below observable.
    try (Jedis jedis = jedisPool.getResource()) {
      jedis.hset("tasks", "88637", "{}");
    }
    // An overview page without event links deletes the championship's own task, which is keyed
    // 88637.
    send("88637", TaskType.LIVE_OVERVIEW, championship, 1, "<p>no events</p>");
    assertThat(task("88637")).isNull();
  }

  @Test
  void detailsPagePublishesStateScoreAndChangedOdds() throws Exception {
    // Keys are decoded as bare JSON keys and values as JSON regardless of type headers, and odds
    // values as Kafka doubles.
    var states = driver.createOutputTopic("event-state", new EventKeySerde().deserializer(), json(EventState.class));
    var scores = driver.createOutputTopic("event-score", new EventKeySerde().deserializer(), json(EventScore.class));
    var odds = driver.createOutputTopic("outcome-odds", new OddsKeySerde().deserializer(), new DoubleDeserializer());
    // Placeholder tasks for both events make their removal on a finished page observable.
    try (Jedis jedis = jedisPool.getResource()) {
      jedis.hset("tasks", "9001", "{}");
      jedis.hset("tasks", "9002", "{}");
    }
    EventKey key = EventKey.builder().sportId(1).eventId("9001").build();

    // First page: time 67:12, score 2:1, W1 1.85 and X 3.4. W2 keeps 4.2, because the 1X bet and
    // the W2 bet valued "-" are skipped.
    send("9001", TaskType.LIVE_DETAIL, EVENT_PAGE, 1, details("<span class='c-scoreboard-time'>67:12</span>", "1.85", "3.4"));
    TestRecord<EventKey, EventState> state = states.readRecord();
    assertThat(state.key()).isEqualTo(key);
    assertThat(state.value()).isEqualTo(EventState.builder().home("Arsenal").away("Chelsea").status("live").build());
    // A running match time yields one score record of time 67:12 and score 2:1.
    assertThat(scores.readKeyValuesToList())
        .containsExactly(KeyValue.pair(key, EventScore.builder().duration("67:12").score("2:1").build()));
    // All three outcomes are new on the first page, so each is published once, and the odds map
    // holds exactly three keys.
    assertThat(odds.readKeyValuesToMap())
        .isEqualTo(Map.of(odds(Outcome.W1), 1.85, odds(Outcome.X), 3.4, odds(Outcome.W2), 4.2));
    Headers headers = state.headers();
    // Only the presence of the three header names is checked, not their values.
    assertThat(List.of("sop.id", "sop.start", "sop.end")).allMatch(name -> headers.lastHeader(name) != null);

    // Only the time and W1 changed. Just W1 1.9 is published, and one new score record appears.
    send("9001", TaskType.LIVE_DETAIL, EVENT_PAGE, 1, details("<span class='c-scoreboard-time'>68:00</span>", "1.9", "3.4"));
    assertThat(odds.readKeyValuesToList()).containsExactly(KeyValue.pair(odds(Outcome.W1), 1.9));
    assertThat(scores.readValuesToList()).hasSize(1);

    // With no time element the status becomes preMatch and no score record appears, although the
    // page still shows 2:1. Only X moved, from 3.4 to 3.5.
    send("9001", TaskType.LIVE_DETAIL, EVENT_PAGE, 1, details("", "1.9", "3.5"));
    assertThat(odds.readKeyValuesToList()).containsExactly(KeyValue.pair(odds(Outcome.X), 3.5));
    assertThat(scores.isEmpty()).isTrue();

    // A finished page with new odds of 2 and 3 publishes no odds, and it removes the event's task.
    send("9001", TaskType.LIVE_DETAIL, EVENT_PAGE, 1, details("<div class='c-scoreboard-finished'>Finished</div>", "2", "3"));
    // One state is published per page. The three still unread are live, preMatch and finished, in
    // the order the pages were sent.
    assertThat(states.readValuesToList()).extracting(EventState::getStatus)
        .containsExactly("live", "preMatch", "finished");
    assertThat(odds.isEmpty()).isTrue();
    assertThat(task("9001")).isNull();

    // A finished page with no team names or odds still yields a state, with null teams, and it
    // removes task 9002.
    send("9002", TaskType.LIVE_DETAIL, EVENT_PAGE, 1, "<div class='c-scoreboard-finished'>Finished</div>");
    assertThat(states.readValue()).isEqualTo(EventState.builder().status("finished").build());
    assertThat(task("9002")).isNull();
  }

  @Test
  void unparsablePagesGoToErrorTopicAndEmptyPagesAreDropped() throws Exception {
    var errors = driver.createOutputTopic("scraper-output-errors", new StringDeserializer(), new StringDeserializer());
    var states = driver.createOutputTopic("event-state", new StringDeserializer(), new StringDeserializer());

    // A url under no configured domain fails the domain lookup, sport 99 has no details parser,
    // and the blank page is dropped without an error.
    String foreign = send("9001", TaskType.LIVE_DETAIL, "https://other.example/en/live/9001-a-b/", 1, details("", "2", "3"));
    String unknownSport = send("9001", TaskType.LIVE_DETAIL, EVENT_PAGE, 99, details("", "2", "3"));
    send("9001", TaskType.LIVE_DETAIL, EVENT_PAGE, 1, " ");

    // Only the two failing messages reach the error topic, each unchanged and under its original
    // key.
    List<TestRecord<String, String>> records = errors.readRecordsToList();
    assertThat(records).extracting(TestRecord::key).containsExactly("9001", "9001");
    assertThat(records).extracting(TestRecord::value).containsExactly(foreign, unknownSport);
    // The error header names the exception type and the url for the lookup failure, and the
    // missing parser for sport 99.
    assertThat(new String(records.get(0).headers().lastHeader("error").value()))
        .contains("IllegalArgumentException", "https://other.example/en/live/9001-a-b/");
    assertThat(new String(records.get(1).headers().lastHeader("error").value()))
        .contains("EventDetailsParser not found");
    // None of the three messages produced a state.
    assertThat(states.isEmpty()).isTrue();

    // A valid page sent afterwards is processed normally, so the earlier errors did not halt the
    // stream.
    send("9001", TaskType.LIVE_DETAIL, EVENT_PAGE, 1, details("", "2", "3"));
    assertThat(states.readValuesToList()).hasSize(1);
    assertThat(errors.isEmpty()).isTrue();
  }

  /**
   * Builds the scraper message as JSON with the application's ObjectMapper bean, with url and
   * redirected url equal, and returns that exact JSON so error-topic values can be compared.
   */
  private String send(String key, TaskType taskType, String url, int sportId, String content) throws Exception {
    ScraperOutputDto dto = new ScraperOutputDto();
    dto.setTaskType(taskType);
    dto.setUrl(url);
    dto.setRedirectedUrl(url);
    dto.setSportId(sportId);
    dto.setContent(content);
    String json = objectMapper.writeValueAsString(dto);
    input.pipeInput(key, json);
    return json;
  }

  /**
   * Builds an event page with both team names and score 2:1, plus extra scoreboard markup. W1 and
   * X come from the arguments and W2 is fixed at 4.2. A 1X bet and a W2 bet valued "-" are also
   * included, and the parser must skip both.
   */
  private static String details(String scoreboard, String w1, String x) {
    return "<div class='c-scoreboard'><span class='c-scoreboard-team__name'>Arsenal</span>"
        + "<span class='c-scoreboard-score'>2:1</span><span class='c-scoreboard-team__name'>Chelsea</span>"
        + scoreboard + "</div>"
        + "<div class='bet'><span class='bet_type'>W1</span><span class='koeff'>" + w1 + "</span></div>"
        + "<div class='bet'><span class='bet_type'>X</span><span class='koeff'>" + x + "</span></div>"
        + "<div class='bet'><span class='bet_type'>W2</span><span class='koeff'>4.2</span></div>"
        + "<div class='bet'><span class='bet_type'>1X</span><span class='koeff'>1.1</span></div>"
        + "<div class='bet'><span class='bet_type'>W2</span><span class='koeff'>-</span></div>";
  }

  private <T> Deserializer<T> json(Class<T> type) {
    // A JSON value deserializer that ignores type headers, so the target type has to be given.
    return new JsonSerde<>(type, objectMapper).ignoreTypeHeaders().deserializer();
  }

  private static OddsKey odds(Outcome outcome) {
    // The odds key for event 9001 of sport 1.
    return OddsKey.builder().sportId(1).eventId("9001").outcome(outcome).build();
  }

  private Task task(String id) throws Exception {
    try (Jedis jedis = jedisPool.getResource()) {
      // Reads a stored task back from the hash, or gives null when the id is absent.
      String json = jedis.hget("tasks", id);
      return json == null ? null : objectMapper.readValue(json, Task.class);
    }
  }

  /**
   * Builds the expected task, which always has sport 1 and is active.
   */
  private static Task task(String id, String url, String locator, TaskType taskType) {
    Task task = new Task();
    task.setId(id);
    task.setUrl(url);
    task.setSportId(1);
    task.setLocator(locator);
    task.setTaskType(taskType);
    task.setIsActive(true);
    return task;
  }

  private void hdel(String id) {
    try (Jedis jedis = jedisPool.getResource()) {
      jedis.hdel("tasks", id);
    }
  }
}
