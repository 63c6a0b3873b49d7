package com.brivelor.cloud.storage.engine;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes the HTTP clients of the SDK. Each call gives a new client.
 */
public class _HttpClientFactory {

    @SuppressWarnings("deprecation")
    public HttpClient createClient(_HttpClientFactoryOptions options) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpClientParams.setRedirecting(client.getParams(), options.followRedirects);
        return client;
    }
}
