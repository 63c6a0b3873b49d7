package com.brivelor.cloud.analytics.aggregationresult;

/**
 * Query of an aggregation result.
 */
public class ResultQuery {
}
