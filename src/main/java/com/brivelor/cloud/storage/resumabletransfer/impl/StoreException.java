package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.database.SQLException;

/**
 * Error occurred on database.
 */
public class StoreException extends Exception {

    /**
     * Serial number.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Constructor.
     * 
     * @param detailMessage Error message.
     */
    public StoreException(String detailMessage) {
        super(detailMessage);
    }


    /**
     * Constructor.
     * 
     * @param cause Database error.
     * 
     */
    public StoreException(SQLException cause) {
        // Wraps a database error so that callers handle every store failure through this single
        // checked type.
        super(cause);
    }

}
