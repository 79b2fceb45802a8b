/*
 * Stores and removes monitoring tasks as JSON values in one Redis hash keyed by task id. Each call
 * borrows a pooled connection, and the try block returns it.
 */
package ru.brivaren.melbet.scraper.common.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.scraper.common.domain.Task;

/**
 * Monitoring tasks in the Redis hash {@value #TASKS_KEY}, as JSON by task id.
 */
@Service
@RequiredArgsConstructor
public class MonitoringTaskService {

    public static final String TASKS_KEY = "tasks";

    private final JedisPool jedisPool;

    private final ObjectMapper objectMapper;

    @SneakyThrows
    public void saveTask(Task task) {
        // Serialization runs before a connection is borrowed, and SneakyThrows rethrows a Jackson
        // failure unchecked.
        String json = objectMapper.writeValueAsString(task);
        try (Jedis jedis = jedisPool.getResource()) {
            // HSET overwrites any task already stored under the same id.
            jedis.hset(TASKS_KEY, task.getId(), json);
        }
    }

    public void deleteTask(String id) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.hdel(TASKS_KEY, id);
        }
    }
}
