package com.brivelor.cloud.storage;

/**
 * Base type of the buckets whose objects can be queried and transferred.
 */
public abstract class KiiBaseBucket {
}
