package com.fenlavel.khoaapp.modal;

/**
 * Sale status of a listing; the value is the "trang_thai_bds" code.
 */
public enum BDSStatus {
    SELLING(1), CLOSE(2), UNKNOWN(-1);

    private final int statusValue;

    BDSStatus(int statusValue) {
        this.statusValue = statusValue;
    }

    public int getStatusValue() {
        return statusValue;
    }
}
