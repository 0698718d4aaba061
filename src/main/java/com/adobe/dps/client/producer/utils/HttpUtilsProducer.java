package com.adobe.dps.client.producer.utils;

import com.adobe.dps.client.metrics.ProducerMetrics;
import com.adobe.dps.client.producer.exceptions.EntityVersionConflictException;
import com.adobe.dps.client.producer.exceptions.ProducerException;
import com.adobe.dps.client.producer.exceptions.ProducerRequestException;
import com.adobe.dps.client.utils.http.AnnotatedRequest;
import com.adobe.dps.client.utils.http.HttpClientWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Sends the producer DAOs' requests through the HttpClientWrapper, counts them in the metrics and
 * turns error answers into exceptions.
 */
public class HttpUtilsProducer {

	private final HttpClientWrapper httpClientWrapper;
	private final ProducerMetrics metrics;

	public HttpUtilsProducer(HttpClientWrapper httpClientWrapper, ProducerMetrics metrics) {
		this.httpClientWrapper = httpClientWrapper;
		this.metrics = metrics;
	}

	/**
	 * Runs the request. A status of 400 or more throws: 409 as an EntityVersionConflictException,
	 * others as a ProducerRequestException; an I/O failure throws a ProducerException. The body of
	 * a successful answer is copied to out when one is given, else kept in the result.
	 */
	public Result execute(String operation, HttpRequestBase request, OutputStream out) throws ProducerException, ProducerRequestException {
		long start = System.currentTimeMillis();
		// Stays 0 when the call fails before an answer arrives, so the metrics record 0 for an I/O
		// failure.
		int status = 0;
		// try-with-resources closes the response on every path, including the throws below.
		try (CloseableHttpResponse response = httpClientWrapper.executeRequest(new AnnotatedRequest<HttpRequestBase>(request).annotate("operation", operation))) {
			status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status >= 400) {
				// A missing error body leaves the message ending in ": ", for example "op failed
				// with status 500: ".
				String message = operation + " failed with status " + status + ": " + (entity != null ? toString(entity) : "");
				// 409 is tested first so it gets the narrower type, which callers can catch apart
				// from other errors.
				if (status == 409) {
					throw new EntityVersionConflictException(status, message);
				}
				throw new ProducerRequestException(status, message);
			}
			String body = null;
			// With an out stream, the body is streamed there and body stays null; without one, it
			// is read into memory as text.
			if (entity != null && out != null) {
				entity.writeTo(out);
			} else if (entity != null) {
				body = toString(entity);
			}
			return new Result(status, body, response.getAllHeaders());
		} catch (IOException e) {
			throw new ProducerException("Error calling the producer service for " + operation, e);
		} finally {
			// Runs for every call, failed ones included, and records elapsed wall-clock
			// milliseconds.
			metrics.record(operation, status, System.currentTimeMillis() - start);
		}
	}

	private static String toString(HttpEntity entity) throws IOException {
		// UTF-8 is only the fallback: a charset declared in the answer's Content-Type wins.
		return org.apache.http.util.EntityUtils.toString(entity, StandardCharsets.UTF_8);
	}

	/**
	 * A successful answer: its status, its body (null when it was copied out) and its headers.
	 */
	public static class Result {
		private final int status;
		private final String body;
		private final Header[] headers;

		Result(int status, String body, Header[] headers) {
			this.status = status;
			this.body = body;
			this.headers = headers;
		}

		public int getStatus() {
			return status;
		}

		public String getBody() {
			return body;
		}

		/**
		 * The first value of the named header, or null.
		 */
		public String getHeader(String name) {
			// The name match is case-insensitive, as HTTP header names are; a repeated header
			// gives its first value.
			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase(name)) {
					return header.getValue();
				}
			}
			return null;
		}
	}
}
