/*
 * Holds one cell's sighting count for CellTracker, with the off time and CDMA base-station
 * location passed at its last update.
 */
package com.ixnoria.core.sensing;

import com.ixnoria.core.model.IntPair;

final class CellRecord {
    private CellTracker owner;
    private long timestamp;
    private IntPair location;
    public int count;

    public CellRecord(CellTracker owner, long timestamp, IntPair location, int count) {
        this.owner = owner;
        this.timestamp = timestamp;
        this.location = location;
        this.count = count;
    }
}
