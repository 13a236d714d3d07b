/*
 * Sorts LeoActivity records by ascending createdAt, using createdAt's own compareTo, so the
 * earliest entries come first.
 */
package com.quamerix.maintenance.views;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;

import java.util.Comparator;

class LeoActivityComparator implements Comparator<LinkaAPIServiceResponse.LeoActivity> {

    @Override
    public int compare(LinkaAPIServiceResponse.LeoActivity a1, LinkaAPIServiceResponse.LeoActivity a2) {

        return a1.createdAt.compareTo(a2.createdAt);
    }
}
