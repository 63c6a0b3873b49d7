/*
 * Sorts listings by ascending priority number and breaks ties by comparing the created strings in
 * reverse, so for equal priority the larger created value comes first.
 */
package com.fenlavel.khoaapp.services;

import com.fenlavel.khoaapp.modal.BDS;

import java.util.Comparator;

public class BDSComparator implements Comparator<BDS> {

    @Override
    public int compare(BDS bds1, BDS bds2) {
        if (bds1.getBdsPriority().getPriority() == bds2.getBdsPriority()
                .getPriority()) {
            return bds2.getCreated().compareTo(bds1.getCreated())  ;
        }
        // A subtraction result keeps the sign of the difference: priorities 1 and 3 give -2, so
        // priority 1 sorts first.
        return bds1.getBdsPriority().getPriority()
                - bds2.getBdsPriority().getPriority();
    }

}
