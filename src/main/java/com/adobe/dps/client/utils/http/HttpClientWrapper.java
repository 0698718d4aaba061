/*
 * Builds or adopts an Apache HttpClient and runs annotated requests through it, writing one debug
 * line per call as comma-separated key=value fields. One constructor configures a new client with
 * timeouts, pool limits and an optional retry handler; the other takes a shared client as is.
 * executeRequest hands the client a fresh context holding retry counters, returns the open
 * response, and reports status, retries, timing, sizes and any error in its finally block. Only a
 * client built here is closed, and only when the wrapper is finalized.
 */
package com.adobe.dps.client.utils.http;

import com.adobe.dps.client.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientWrapper {

    private final Logger logger =
            LoggerFactory.getLogger(HttpClientWrapper.class);

    private final CloseableHttpClient client;
    /**
     * Set only when this wrapper built the client; null for a shared client, so finalize leaves
     * that one open.
     */
    private final CloseableHttpClient autoClosedHttpClient;

    protected final Map<HttpHost, Integer> connectionMaxConcurrentPerHost = new HashMap<>();

    public HttpClientWrapper(int socktimeout, int conntimeout,
            int maxConnectionsPerHost, int maxConnections, HttpRequestRetryHandler retryHandler) {
        // A null manager makes the builder create its own pool from the given limits.
        this(socktimeout, conntimeout, maxConnectionsPerHost, maxConnections, retryHandler, null);
    }


    public HttpClientWrapper(int socktimeout, int conntimeout,
            int maxConnectionsPerRoute, int maxConnections,
            HttpRequestRetryHandler retryHandler,  PoolingHttpClientConnectionManager manager) {

        // conntimeout bounds both the wait for a pooled connection and the connect itself;
        // socktimeout bounds inactivity while reading, all in milliseconds.
        final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom().setConnectionRequestTimeout(conntimeout).setConnectTimeout(conntimeout).setSocketTimeout(socktimeout);
        RequestConfig requestConfig = requestConfigBuilder.build();
        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultRequestConfig(requestConfig);


        if (manager != null){

            // A limit of zero or less leaves the manager's current setting unchanged.
            if (maxConnectionsPerRoute > 0){
                manager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
            }
            if (maxConnections > 0){
                manager.setMaxTotal(maxConnections);
            }
            builder.setConnectionManager(manager);
        } else {
            // These builder limits apply only because no manager is set; zero or less keeps the
            // library defaults.
            if (maxConnectionsPerRoute > 0){
                builder.setMaxConnPerRoute(maxConnectionsPerRoute);
            }
            if (maxConnections > 0){
                builder.setMaxConnTotal(maxConnections);
            }
        }

        if (retryHandler != null){
            builder.setRetryHandler(retryHandler);
        }

        client = builder.build();
        autoClosedHttpClient = client;
    }

    public HttpClientWrapper(CloseableHttpClient sharedclient) {
        client = sharedclient;
        autoClosedHttpClient = null;
    }


    /**
     * Calls made directly on this client skip the retry context and the debug logging below.
     */
    public HttpClient getClient() {
        return client;
    }

    public CloseableHttpResponse executeRequest(
            AnnotatedRequest<? extends HttpRequestBase> annotatedRequest)
            throws IOException {

        HttpUriRequest request = annotatedRequest.request;
        HttpContext context = new BasicHttpContext();
        // Each call starts its own count at 0; the logged retries value is whatever this attribute
        // holds when the call ends.
        context.setAttribute("com.adobe.dps.retryCount", 0);

        // The maximum is only put in the context when the request carries one.
        if (annotatedRequest.getRetries() != null) {
            context.setAttribute("com.adobe.dps.maxRetries", annotatedRequest.getRetries());
        }

        long start = System.currentTimeMillis();
        CloseableHttpResponse response = null;
        // Kept so the finally block can log the failure's class and message before it propagates.
        Throwable exception = null;
        
        try {
            response = client.execute(request, context);
            // The response is returned open; the caller owns it and must close it.
            return response;
        } 
        catch (Throwable e) {
            exception = e;
            throw e;
        } 
        finally {
            //log result
            if (logger.isDebugEnabled()) {
                StringBuilder logString = new StringBuilder();
                logString.append("Executed HTTP request");

                LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
                // Annotations go in first, so they lead the line; an annotation whose key matches
                // a later field keeps its position but takes that field's value.
                fields.putAll(annotatedRequest.getAnnotations());


                fields.put("method", request.getMethod());
                fields.put("uri", request.getURI().toString());
                // Status is null when execute threw, since no response was assigned.
                fields.put("status", response == null ? null : String.valueOf(response
                        .getStatusLine().getStatusCode()));
                fields.put("retries", String.valueOf(context
                        .getAttribute("com.adobe.dps.retryCount")));
                // Milliseconds from just before execute to logging, failed calls included.
                fields.put("duration", String.valueOf(System.currentTimeMillis() - start));

                if (annotatedRequest.request instanceof HttpEntityEnclosingRequest) {
                    HttpEntity e = ((HttpEntityEnclosingRequest) annotatedRequest.request).getEntity();
                    // A length of -1 from getContentLength means unknown, for example a streamed
                    // entity.
                    fields.put("requestLength", e != null ? Long.toString(e.getContentLength()) : "0");
                }

                if (response != null && response.getEntity() != null) {
                    fields.put("responseLength", Long.toString(response.getEntity().getContentLength()));
                } else {
                    fields.put("responseLength", "0");
                }

                if (exception != null) {
                    fields.put("errorClass", exception.getClass().getName());
                    fields.put("errorMessage", exception.getMessage());
                }

                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    // Each value is quoted for Splunk, e.g. a GET gives ", method=" then the
                    // quoted "GET".
                    logString.append(", ").append(entry.getKey()).append("=")
                            .append(StringUtils.quoteSplunkFieldValue(entry.getValue()));
                }

                logger.debug(logString.toString());
            }
        }
    }


    /**
     * Runs only if the garbage collector finalizes the wrapper; closeQuietly ignores a null client
     * and swallows close errors.
     */
    @Override
    protected void finalize() throws Throwable {
        IOUtils.closeQuietly(autoClosedHttpClient);
    }
}
