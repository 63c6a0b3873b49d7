package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Makes the logic of each upload run.
 *
 * @param <T> type of the logic.
 */
public interface UploaderLogicFactory<T extends UploaderLogic> {

    /**
     * @return a new logic for one run.
     */
    T newLogic();
}
