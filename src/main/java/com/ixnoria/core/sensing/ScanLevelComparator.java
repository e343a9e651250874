/*
 * Sorts Wi-Fi scan results strongest first: for levels -40 and -70, compare returns -30, so -40
 * comes first.
 */
package com.ixnoria.core.sensing;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public final class ScanLevelComparator
        implements Comparator {
    private WifiScanner scanner;

    public ScanLevelComparator(WifiScanner scanner) {
        this.scanner = scanner;
    }

    public final int compare(Object o1, Object o2) {
        ScanResult p = (ScanResult) o1, q = (ScanResult) o2;
        int a = p.level, b = q.level;
        return b - a;
    }

}
