/*
 * Binds the settings under scraper.kafka: the client connection props, a replication factor, the
 * topic name for each binding, and a store name for each task type.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.app;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import ru.brivaren.melbet.scraper.common.domain.TaskType;

@Data
@ConfigurationProperties("scraper.kafka")
public class ScraperKafkaProperties {
  private Props props = new Props();
  private Integer replicationFactor;
  private Bindings bindings = new Bindings();
  /**
   * This has no default, so it stays null unless it is configured.
   */
  private Map<TaskType, String> stores;

  @Data
  public static class Props {
    private String clientId;
    private String applicationId;
    private String bootstrapServers;
    private Integer retries;
    private Long retryBackoffMs;
    /**
     * Defaults to an empty string, so when SASL is not configured the value is empty and not null.
     */
    private String saslJaasConfig = "";
  }

  @Data
  public static class Bindings {
    private String inputTopic;
    private String eventStateTopic;
    private String eventScoreTopic;
    private String outcomeOddsTopic;
    private String errorTopic;
  }
}
