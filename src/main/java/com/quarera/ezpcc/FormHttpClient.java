/*
 * Sends the collected form fields as one URL-encoded UTF-8 POST and returns the trimmed response
 * body. addParam appends to a list that post reads in order. The list is never cleared, so later
 * posts resend earlier fields. Each post builds and closes its own HTTP client. The connect
 * timeout comes from timeoutSeconds and the socket timeout is one second longer.
 */
package com.quarera.ezpcc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

public final class FormHttpClient {

	private String url;

	/**
	 * Read on each post; 30 gives 30000 ms to connect and 31000 ms for socket reads.
	 */
	public int timeoutSeconds = 30;

	private List<FormField> fields = new ArrayList<FormField>();

	public FormHttpClient(String url) {
		this.url = url;
	}

	/**
	 * Duplicate names are kept and sent as repeated parameters.
	 */
	public final void addParam(String name, String value) {
		FormField data = new FormField(name, value);
		fields.add(data);
	}

	private void attachFormEntity(HttpPost httpPost)
			throws UnsupportedEncodingException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		for (int i = 0; i < fields.size(); i++) {
			FormField data = fields.get(i);
			nameValuePairs.add(new BasicNameValuePair(data.getName(), data.getValue()));
		}
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	}

	private ByteArrayOutputStream responseBuffer;

	private String readBody(HttpEntity entity) throws IllegalStateException,
			IOException {
		// A null content stream gives a null body.
		InputStream is = entity.getContent();
		String body = null;
		if (is != null) {
			responseBuffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int per = 0;
			while ((per = is.read(data)) != -1) {
				responseBuffer.write(data, 0, per);
			}
			is.close();
			responseBuffer.close();
			// The body is decoded as UTF-8 whatever the response declares, and leading and
			// trailing whitespace is removed.
			body = new String(responseBuffer.toByteArray(), "UTF-8").trim();
		}
		return body;
	}

	public final String post() {
		String result = null;
		try {
			HttpClientBuilder b = HttpClientBuilder.create();

			int timeoutMilli = timeoutSeconds * 1000;
			RequestConfig.Builder builder = RequestConfig.custom()
					.setConnectTimeout(timeoutMilli)
					.setSocketTimeout(timeoutMilli + 1000);

			CloseableHttpClient httpClient = b.setDefaultRequestConfig(builder.build())
					.build();
			HttpPost httpPost = new HttpPost(url);

			attachFormEntity(httpPost);

			try {
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();

				result = readBody(entity);
			} catch (SocketTimeoutException est) {
				// A socket timeout returns this marker string instead of null, so callers can tell
				// it apart from other failures.
				return "https_helper_timeout";
			} finally {
				httpClient.close();
			}
		} catch (UnsupportedEncodingException e) {

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (Exception ex) {

		}
		// The result is null when sending or reading failed before the body was read.
		return result;
	}

}
