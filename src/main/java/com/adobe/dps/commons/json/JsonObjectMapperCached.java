package com.adobe.dps.commons.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One configured Jackson mapper, with the reader for each class built once and kept.
 */
public class JsonObjectMapperCached {
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * Readers are built on the first read of a class and kept. computeIfAbsent on a
   * ConcurrentHashMap builds each class's reader at most once, even with threads sharing this
   * object.
   */
  private final ConcurrentMap<Class<?>, ObjectReader> readers = new ConcurrentHashMap<Class<?>, ObjectReader>();

  /**
   * @param timeZone
   *          the time zone dates are read and written in, such as "UTC"
   * @param ignoreUnknownProperties
   *          whether properties that a class does not hold are skipped instead of failing the read
   * @param includeNulls
   *          whether null values are written
   */
  public JsonObjectMapperCached(String timeZone, boolean ignoreUnknownProperties, boolean includeNulls) {
    // TimeZone.getTimeZone returns GMT for an ID it does not know, so a misspelt zone does not
    // fail here.
    mapper.setTimeZone(TimeZone.getTimeZone(timeZone));
    // The feature is the opposite of the flag: ignoring unknown properties means the feature is
    // off.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, !ignoreUnknownProperties);
    mapper.setSerializationInclusion(includeNulls ? JsonInclude.Include.ALWAYS : JsonInclude.Include.NON_NULL);
  }

  public <T> T readValue(String json, Class<T> type) throws IOException {
    // Readers take the mapper's settings when they are built, so the constructor's settings are in
    // every cached reader.
    return readers.computeIfAbsent(type, mapper::readerFor).readValue(json);
  }

  public String writeValueAsString(Object value) throws IOException {
    return mapper.writeValueAsString(value);
  }
}
