/*
 * Builds a ToTopicErrorStreamConsumer from the configured error topic name, a String serde for
 * keys and a JSON serde for ScraperOutputDto values that uses the application's ObjectMapper.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.common.serialization.Serdes;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.stereotype.Component;

import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;

@Component
@RequiredArgsConstructor
public class ScraperOutputErrorStreamConsumerFactory {

    private final ScraperKafkaProperties scraperKafkaProperties;

    private final ObjectMapper objectMapper;

    public ToTopicErrorStreamConsumer<String, ScraperOutputDto> create() {
        // Every call builds new serdes and a new consumer, and reads the topic name from the
        // properties at call time.
        return new ToTopicErrorStreamConsumer<>(scraperKafkaProperties.getBindings().getErrorTopic(),
                Serdes.String(), new JsonSerde<>(ScraperOutputDto.class, objectMapper));
    }
}
