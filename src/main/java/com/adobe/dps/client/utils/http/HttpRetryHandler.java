package com.adobe.dps.client.utils.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * Retries a request that failed with an I/O error, up to a limit: the request's own limit
 * ("com.adobe.dps.maxRetries" in the context) or else the one given here. Timeouts, unknown hosts
 * and SSL errors are not retried, nor a request with a body once it has been sent. Each retry is
 * counted in the context's "com.adobe.dps.retryCount".
 */
public class HttpRetryHandler implements HttpRequestRetryHandler {

    private final int retries;

    public HttpRetryHandler(int retries) {
        this.retries = retries;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        Object maxRetries = context.getAttribute("com.adobe.dps.maxRetries");
        // Anything in the attribute other than an Integer, null included, falls back to the
        // constructor's limit.
        int limit = maxRetries instanceof Integer ? (Integer) maxRetries : retries;
        // executionCount includes the first try, so a limit of 3 allows three retries and refuses
        // at count 4. SocketTimeoutException is an InterruptedIOException, so timeouts are never
        // retried.
        if (executionCount > limit || exception instanceof InterruptedIOException
                || exception instanceof UnknownHostException || exception instanceof SSLException) {
            return false;
        }
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        // Once a request with a body has been sent, it is not repeated, since the server may have
        // acted on it. A request without a body, or one not yet sent, may be retried.
        if (clientContext.getRequest() instanceof HttpEntityEnclosingRequest && clientContext.isRequestSent()) {
            return false;
        }
        // Overwritten on each retry, so it ends holding the last execution count, not a running
        // sum.
        context.setAttribute("com.adobe.dps.retryCount", executionCount);
        return true;
    }
}
