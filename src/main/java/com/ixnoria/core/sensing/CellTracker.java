/*
 * Counts sightings of the serving cell, keyed by an id built from the GSM or CDMA cell location,
 * and sets StateFlags.newCellSeen when a cell appears for the first time. The constructor takes
 * one reading before it starts listening. After that, every cell-location change calls
 * refreshCell, which builds the id, updates the record map through updateRecord and checks the
 * service's GPS state. The map lasts as long as the singleton and is emptied only by reset.
 */
package com.ixnoria.core.sensing;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.ixnoria.core.ALCoreService;
import com.ixnoria.core.StateFlags;
import com.ixnoria.core.model.IntPair;

import java.util.HashMap;

/**
 * Singleton phone-state listener that counts how often each cell is seen and can raise the
 * new-cell flag when a cell is seen for the first time.
 */
public class CellTracker extends PhoneStateListener {

    private static CellTracker instance;
    private ALCoreService service;
    private Context context;
    private TelephonyManager telephonyManager;
    /**
     * Maps cell id strings to CellRecord; each record's count carries over into the record that
     * replaces it.
     */
    private HashMap records;
    private static final String TAG = CellTracker.class.getSimpleName();

    /**
     * Returns true only when the map was non-empty before this call, offTime is at least five
     * minutes old and the id had no record yet. For example, an off time two minutes ago gives
     * 120000 ms < 300000 ms, so the sighting is not reported as new.
     */
    private boolean updateRecord(String cellId, long offTime, IntPair location) {
        int count;
        long curTime;
        long span = 5 * 60 * 1000;

        int size = records.keySet().size();
        // A missing id makes get return null, so the field access throws and the count starts from
        // zero.
        try {
            count = ((CellRecord) records.get(cellId)).count;
        } catch (Exception ex) {
            count = 0;
        }
        ++count;

        curTime = System.currentTimeMillis();
        // The record is stored before the checks, so a sighting that returns false is still
        // counted.
        records.put(cellId, new CellRecord(this, offTime, location, count));

        if (size == 0) {
            return false;
        }
        if (curTime - offTime < span) {
            return false;
        }
        if (count > 1) {
            return false;
        }
        return true;
    }

    private CellTracker(ALCoreService core) {
        this.context = core.appContext;
        service = core;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        records = new HashMap();
        // This first reading sees an empty map, so the cell present at startup is recorded but
        // never flagged as new.
        refreshCell();
        telephonyManager.listen(this, PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    /**
     * Each change of the serving cell is one more sighting.
     */
    @Override
    public void onCellLocationChanged(CellLocation location) {
        refreshCell();
    }

    public static CellTracker getInstance(ALCoreService core) {
        if (instance == null) {
            instance = new CellTracker(core);
        }
        return instance;
    }

    /**
     * Refilling the map with the current cell after clearing it keeps that cell from being
     * reported as new on its next sighting.
     */
    public final void reset() {
        if ((records == null) || (records.size() == 0)) {
            return;
        }
        records.clear();
        refreshCell();
    }

    private void refreshCell() {
        GsmCellLocation gsmCellLocation;
        CellLocation cellLocation;
        int cid;
        int lac;
        // Keeps its initial value for any phone type other than GSM or CDMA, or when the location
        // is null, so such readings share one record.
        String cellId = "";
        IntPair location = null;

        // the cell id format depends on the phone type currently active
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
            if (gsmCellLocation != null) {
                cid = gsmCellLocation.getCid();
                lac = gsmCellLocation.getLac();
                cellId = cid + "-" + lac;
            }
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            cellLocation = telephonyManager.getCellLocation();
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
            if (cdmaCellLocation != null) {
                int bsid = cdmaCellLocation.getBaseStationId();
                int nid = cdmaCellLocation.getNetworkId();
                cellId = nid + "-" + bsid;
                double bsLatitude = cdmaCellLocation.getBaseStationLatitude();
                double bsLongitude = cdmaCellLocation.getBaseStationLongitude();
                // Quarter arc-seconds to degrees * 1E6, for example 655200 / 14400 = 45.5, stored as 45500000.
                location = new IntPair((int) (bsLatitude / 14400 * 1E6), (int) (bsLongitude / 14400 * 1E6));
            }
        }

        long offTime = service.getLastOffTime();

        boolean firstSighting = updateRecord(cellId, offTime, location);
        int gpsState = service.getGpsState();
        // newCellSeen is only ever set here, never cleared, and it needs gpsState 10 as well as a
        // first sighting.
        if ((gpsState == 10) && firstSighting) {
            StateFlags.newCellSeen.set(true);
        }
    }

}
