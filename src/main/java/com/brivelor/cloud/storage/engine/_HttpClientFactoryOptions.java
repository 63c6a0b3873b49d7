package com.brivelor.cloud.storage.engine;

/**
 * Options of the clients made by {@link _HttpClientFactory}.
 */
public class _HttpClientFactoryOptions {

    final boolean followRedirects;

    /**
     * @param followRedirects whether the client follows redirects by itself.
     */
    public _HttpClientFactoryOptions(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }
}
