package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.KiiUser;

/**
 * Logic shared by uploads and downloads.
 */
class RTransferCommonLogic {

    /**
     * Initiator of the transfers started while nobody is logged in.
     */
    static final Uri ANONYMOUS_INITIATOR_URI = Uri.parse("brivelor://anonymous");

    /**
     * @param user the user who starts a transfer, or null when nobody is logged in.
     * @return the URI the transfer entries of that user are stored under.
     */
    static Uri initiatorUri(KiiUser user) {
        if (user == null) {
            return ANONYMOUS_INITIATOR_URI;
        }
        return user.toUri();
    }
}
