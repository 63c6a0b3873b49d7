package com.fenlavel.khoaapp.modal;

/**
 * Priority of a listing, from the "uu_tien" field. A smaller number comes first in BDSComparator,
 * and the home screen shows only HIGHEST.
 */
public enum BDSPriority {
    HIGHEST(1), HIGH(2), NORMAL(3), LOW(4);

    private final int priority;

    BDSPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The constant with this number. Any other value is LOW, so the result is never null.
     */
    public static BDSPriority getBDSPriorityByPriority(int priority) {
        for (BDSPriority bdsPriority : values()) {
            if (bdsPriority.getPriority() == priority) {
                return bdsPriority;
            }
        }
        return LOW;
    }
}
