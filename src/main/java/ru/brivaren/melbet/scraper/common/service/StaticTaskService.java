package ru.brivaren.melbet.scraper.common.service;

import org.springframework.stereotype.Service;

/**
 * The service of the static monitoring tasks, which the scraper shares; this processor calls none of its members.
 */
@Service
public class StaticTaskService {
}
