/*
 * A state-store transformer that turns each event's parsed details into the odds worth publishing.
 * It keeps the last full odds map per EventKey in a store named per task type. For each event it
 * returns either the full map or the change since the last stored map. The store name, key serde
 * and value serde it supplies are used by the SingleKeyValStoreTransformer contract when the store
 * is set up.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.state.KeyValueStore;
import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.OddsWrapper;
import ru.brivaren.melbet.scraper.output.processor.util.MapComparator;
import ru.brivaren.melbet.scraper.output.processor.util.SingleKeyValStoreTransformer;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.serde.EventKeySerde;

@RequiredArgsConstructor
public class DetailsTransformer implements SingleKeyValStoreTransformer<
    EventKey,
    OddsWrapper,
    EventKey,
    ParsedEventDetails,
    EventKey,
    OddsWrapper> {

  private final TaskType taskType;
  private final ScraperKafkaProperties scraperKafkaProperties;

  @Override
  public String storeName() {
    // The store name comes from the configured per-task-type map; the task type needs an entry
    // there, or the name is null.
    return scraperKafkaProperties.getStores().get(taskType);
  }

  @Override
  public Serde<EventKey> storeKeySerde() {
    return new EventKeySerde();
  }

  @Override
  public Serde<OddsWrapper> storeValueSerde() {
    return new JsonSerde<>(OddsWrapper.class);
  }

  /**
   * The new full map is always stored before returning, so the next record for this key is
   * compared with the latest odds rather than with the last diff. The first record for a key has
   * no stored entry, so its full map is returned.
   */
  @Override
  public KeyValue<EventKey, OddsWrapper> transform(
          EventKey key,
          ParsedEventDetails value,
          KeyValueStore<EventKey, OddsWrapper> stateStore
  ) {
    final Map<Outcome, Double> oldValues = Optional.ofNullable(stateStore.get(key))
        .map(OddsWrapper::getOdds)
        .orElse(null); // null must be returned because of different meaning
                       // null odds and empty odds
    final Map<Outcome, Double> odds = value.getOdds();
    OddsWrapper oddsWrapper = new OddsWrapper(odds);
    stateStore.put(key, oddsWrapper);

    // Without stored odds the whole set is sent, otherwise only the changes
    return (oldValues == null)
        ? KeyValue.pair(key, oddsWrapper)
        : KeyValue.pair(key, new OddsWrapper(MapComparator.diff(oldValues, odds)));
  }
}
