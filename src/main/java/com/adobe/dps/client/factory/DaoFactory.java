package com.adobe.dps.client.factory;

import com.adobe.dps.client.metrics.ProducerMetrics;
import com.adobe.dps.client.producer.ContentProducerDAO;
import com.adobe.dps.client.producer.ContentProducerDaoImpl;
import com.adobe.dps.client.producer.EntityProducerDAO;
import com.adobe.dps.client.producer.EntityProducerDaoImpl;
import com.adobe.dps.client.producer.utils.HttpUtilsProducer;
import com.adobe.dps.client.utils.Config;
import com.adobe.dps.client.utils.http.HttpClientWrapper;
import com.adobe.dps.client.utils.http.HttpRetryHandler;
import com.adobe.dps.commons.json.JsonObjectMapperCached;

import java.util.Properties;

import org.apache.http.client.HttpRequestRetryHandler;

/**
 * This class provides Access to ProducerDAO.
 * 
 * 
 */
public class DaoFactory {

  /**
   * This metrics instance is shared by every DAO the factory creates. Its lazy creation is not
   * synchronized.
   */
  private static ProducerMetrics metrics = null;

  /**
   * Create an instance of EntityProducerDAO.
   * 
   * @param config
   *          Config will have to be initalised with the api_key or the endpoint configuration.
   * @param httpProps
   *          Properties will have to be initalised with the appropritate timeout configuration.
   * @return EntityProducerDAO
   */
  public static EntityProducerDAO getEntityAccess(Config config, Properties httpProps) {

    if (metrics == null) {
      metrics = new ProducerMetrics();
    }
    // Each DAO gets its own mapper, built with the UTC time zone and the two flags shown.
    JsonObjectMapperCached cached = new JsonObjectMapperCached("UTC", true, false);
    HttpClientWrapper httpClientWrapper;
    // The httpProps are read only when the config supplies no client. In that case each of the
    // four properties must be present and an integer, or parseInt throws NumberFormatException.
    if (config.getHttpClient() == null) {
      int timeout = Integer.parseInt(httpProps.getProperty("http.timeout.producer.entity"));
      int maxConnectionsPerHost = Integer.parseInt(httpProps.getProperty("http.max_connections_per_host.producer.entity"));
      int maxConnections = Integer.parseInt(httpProps.getProperty("http.max_connections.producer.entity"));
      int retries = Integer.parseInt(httpProps.getProperty("http.retries.producer.entity"));

      HttpRequestRetryHandler retryHandler = new HttpRetryHandler(retries);
      // One timeout value is passed for both of the first two timeout arguments.
      httpClientWrapper = new HttpClientWrapper(timeout, timeout, maxConnectionsPerHost, maxConnections, retryHandler);
    } else {
      // When a client is injected, the timeout, connection and retry properties are ignored
      // completely.
      httpClientWrapper = new HttpClientWrapper(config.getHttpClient());
    }

    HttpUtilsProducer utils = new HttpUtilsProducer(httpClientWrapper, metrics);
    String server = config.getProducerEndpoint();
    String apiKey = config.getApiKey();
    String clientVersion = config.getClientVersion();

    return new EntityProducerDaoImpl(cached, utils, server, apiKey, clientVersion);
  }

  /**
   * Create an instance of ContentProducerDAO.
   * 
   * @param config
   *          Config will have to be initalised with the api_key or the endpoint configuration.
   * @param httpProps
   *          Properties will have to be initalised with the appropritate timeout configuration.
   * @return ContentProducerDAO
   */

  public static ContentProducerDAO getContentAccess(Config config, Properties httpProps) {

    if (metrics == null) {
      metrics = new ProducerMetrics();
    }
    JsonObjectMapperCached cached = new JsonObjectMapperCached("UTC", true, false);
    HttpClientWrapper httpClientWrapper;
    // Same as for the entity DAO, but this reads the ".producer.content" property keys. Without an
    // injected client, all four must be valid integers.
    if (config.getHttpClient() == null) {
      int timeout = Integer.parseInt(httpProps.getProperty("http.timeout.producer.content"));
      int maxConnectionsPerHost = Integer.parseInt(httpProps.getProperty("http.max_connections_per_host.producer.content"));
      int maxConnections = Integer.parseInt(httpProps.getProperty("http.max_connections.producer.content"));
      int retries = Integer.parseInt(httpProps.getProperty("http.retries.producer.content"));

      HttpRequestRetryHandler retryHandler = new HttpRetryHandler(retries);
      httpClientWrapper = new HttpClientWrapper(timeout, timeout, maxConnectionsPerHost, maxConnections, retryHandler);
    } else {
      httpClientWrapper = new HttpClientWrapper(config.getHttpClient());
    }
    HttpUtilsProducer utils = new HttpUtilsProducer(httpClientWrapper, metrics);

    String server = config.getProducerEndpoint();
    String apiKey = config.getApiKey();
    String clientVersion = config.getClientVersion();

    return new ContentProducerDaoImpl(cached, utils, server, apiKey, clientVersion);
  }
}
