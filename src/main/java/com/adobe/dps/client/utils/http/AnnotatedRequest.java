package com.adobe.dps.client.utils.http;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * A request with the fields that its log line carries and, optionally, its own retry limit.
 */
public class AnnotatedRequest<T extends HttpRequestBase> {

    public final T request;
    /**
     * Insertion order is kept, so log fields appear in the order annotated; annotating a key again
     * replaces its value in place.
     */
    private final Map<String, String> annotations = new LinkedHashMap<String, String>();
    /**
     * Null until setRetries is called.
     */
    private Integer retries;

    public AnnotatedRequest(T request) {
        this.request = request;
    }

    /**
     * Adds a field to the log line and returns this request.
     */
    public AnnotatedRequest<T> annotate(String key, String value) {
        annotations.put(key, value);
        return this;
    }

    public Map<String, String> getAnnotations() {
        // Returns the live map, not a copy.
        return annotations;
    }

    public Integer getRetries() {
        return retries;
    }

    public void setRetries(Integer retries) {
        this.retries = retries;
    }
}
