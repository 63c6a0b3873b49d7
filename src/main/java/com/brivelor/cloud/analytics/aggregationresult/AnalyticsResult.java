package com.brivelor.cloud.analytics.aggregationresult;

/**
 * Result of an aggregation query.
 */
public class AnalyticsResult {
}
