/*
 * Provides the Jedis connection pool for redis.host and redis.port, which fall back to localhost
 * and 6379 when they are unset.
 */
package ru.brivaren.melbet.scraper.common.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.JedisPool;

@Configuration
public class RedisConfiguration {

    @Bean
    public JedisPool jedisPool(@Value("${redis.host:localhost}") String host, @Value("${redis.port:6379}") int port) {
        return new JedisPool(host, port);
    }
}
