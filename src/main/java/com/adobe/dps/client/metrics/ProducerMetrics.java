package com.adobe.dps.client.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the producer calls and their time, by operation and answer status.
 */
public class ProducerMetrics {
  private static final Logger logger = LoggerFactory.getLogger(ProducerMetrics.class);

  private final Map<String, LongAdder> calls = new ConcurrentHashMap<String, LongAdder>();
  private final Map<String, LongAdder> millis = new ConcurrentHashMap<String, LongAdder>();

  /**
   * Records one call; a call that got no answer has status 0.
   */
  public void record(String operation, int status, long durationMillis) {
    // One counter per operation and status, for example "readEntity.200", or "readEntity.0" when
    // there was no answer.
    String key = operation + "." + status;
    // computeIfAbsent on a ConcurrentHashMap creates only one adder per key, even under concurrent
    // calls.
    calls.computeIfAbsent(key, k -> new LongAdder()).increment();
    millis.computeIfAbsent(key, k -> new LongAdder()).add(durationMillis);
    // The two maps are read one after the other, so a logged pair can mix counts from calls that
    // finish meanwhile.
    logger.trace("{}: {} calls, {} ms", key, calls.get(key), millis.get(key));
  }
}
