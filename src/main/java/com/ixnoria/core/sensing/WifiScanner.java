/*
 * Turns Wi-Fi scans into the flags wifiDisabled, wifiScanEmpty, wifiChanged and wifiStable. Each
 * updateWifiState call checks the radio and the PREF_WIFI_SCAN preference, then gets a sorted,
 * filtered scan from collectScanData. It compares that scan with every earlier scan in the static
 * ten-entry cache by cosine similarity of signal levels, moves the confidence and stableCount
 * counters, and appends the scan to the cache. latestResults keeps the newest scan for toJson.
 */
package com.ixnoria.core.sensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.ixnoria.core.StateFlags;
import com.ixnoria.core.model.CircularBuffer;
import com.ixnoria.util.log.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Singleton that reads Wi-Fi scans, keeps the last ten in a shared cache and compares each new
 * scan with them to set the Wi-Fi change and stability flags.
 */
public class WifiScanner {

    /**
     * Holds scan maps as built by collectScanData; each constructor call creates it anew.
     */
    public static CircularBuffer cache;
    /**
     * Null when Wi-Fi or scanning is off or the scan is empty; otherwise it is the last scan list,
     * strongest first.
     */
    public static List latestResults;
    private static final String TAG = WifiScanner.class.getSimpleName();

    /**
     * Both counters are static and range from 0 to 3; confidence starts at 3, so a Wi-Fi change
     * needs three dissimilar scans first.
     */
    private static int stableCount = 0;
    private static int confidence = 3;
    /**
     * The last ten similarity outcomes, 1 for similar and 0 for not, with the newest at index 9.
     */
    private int[] history = new int[10];

    private Context context;
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    private SharedPreferences prefs;
    private boolean locked;

    /**
     * Lists at most the first five results, each as [BSSID, SSID, level]; with no results it is an
     * empty array.
     */
    public static JSONArray toJson() {

        JSONArray a = new JSONArray();
        JSONArray e;
        if (latestResults != null) {
            for (int i = 0; (i < latestResults.size()) && (i < 5); ++i) {
                ScanResult result = (ScanResult) latestResults.get(i);
                e = new JSONArray();
                e.put(result.BSSID);
                try {
                    // The SSID is rebuilt from its UTF-8 bytes; an UnsupportedEncodingException
                    // puts a placeholder string in its place.
                    String ssid = new String(result.SSID.getBytes("UTF8"));
                    e.put(ssid);
                } catch (UnsupportedEncodingException ex) {
                    LoggerFactory.getLogger().log(3, TAG, "wifi utf8 encode error: " + ex.toString(), 3);
                    e.put("non-utf8 string");
                }
                e.put(result.level);
                a.put(e);
            }
        }
        return a;
    }

    private static WifiScanner instance = null;

    /**
     * The first caller's context is kept and later contexts are ignored.
     */
    public static WifiScanner getInstance(Context context) {
        if (instance == null) {
            instance = new WifiScanner(context);
        }
        return instance;
    }

    private WifiScanner(Context c) {
        locked = false;
        context = c;
        wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Cobra");

        cache = new CircularBuffer(10);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The locked flag makes repeated calls no-ops, so the lock is acquired at most once between
     * releases.
     */
    public final void acquireLock() {
        if (!locked) {
            locked = true;
            wifiLock.acquire();
        }
    }

    public final void releaseLock() {
        if (locked) {
            locked = false;
            wifiLock.release();
        }
    }

    /**
     * Returns an empty map if reading the connection info or scan results throws, if there are no
     * results, or if every result is filtered out. Otherwise the map has WifiInfo, ScanResults,
     * debug, shortDebug and time.
     */
    private HashMap collectScanData() {
        HashMap m = new HashMap();

        WifiInfo wifiInfo = null;
        String info;

        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception ex) {
            return m;
        }
        info = "Wifi info: " + wifiInfo.toString();

        String debug = info;

        List r = null;
        try {
            r = wifiManager.getScanResults();
        } catch (Exception ex) {
            return m;
        }
        if (r == null) {
            return m;
        }
        if (r.size() == 0) {
            return m;
        }
        // Sorting strongest first means shortDebug lists the three strongest kept access points
        // and index 0 is the strongest.
        Collections.sort(r, new ScanLevelComparator(this));
        int c = 0;
        info = "wifi: ";
        int total = r.size();
        int i = 0;

        for (i = 0; i < total; ++i) {
            ScanResult result = (ScanResult) r.get(i);
            int rssi = result.level;
            String ssid = result.SSID;
            String bssid = result.BSSID;
            String lb = bssid.substring(0, 2);

            // drop access points with a locally administered BSSID
            if ((Integer.decode("0x" + lb).intValue() & 2) == 2) {
                // Removing an entry shifts later entries down, so i is decremented to read the
                // same index again.
                r.remove(i);
                total = r.size();
                if (total == 0) {
                    return m;
                }
                --i;
            } else {
                debug += "\nstrength: " + rssi + "dBm" + '\t' + ssid;
                if (c < 3) {
                    info += ssid + "" + '(' + rssi + "dBm" + ')' + ' ';
                }
                ++c;
            }
        }

        m.put("WifiInfo", wifiInfo);
        m.put("ScanResults", r);
        m.put("debug", debug);
        m.put("shortDebug", info);

        long ts = System.currentTimeMillis();
        m.put("time", new Long(ts));

        return m;
    }

    /**
     * Returns the Euclidean norm of the levels, so -30 and -40 give 50, and adds each BSSID to
     * bssidSet and bssidMap. Null arguments are replaced by local ones the caller never sees.
     */
    private static float norm(List scanResults, HashSet bssidSet, HashMap bssidMap) {
        if (bssidSet == null) {
            bssidSet = new HashSet();
        }
        if (bssidMap == null) {
            bssidMap = new HashMap();
        }
        String bssid;
        double n = 0;
        for (Iterator i = scanResults.iterator(); i.hasNext(); ) {
            ScanResult sr = (ScanResult) i.next();
            bssid = sr.BSSID;
            bssidSet.add(bssid);
            bssidMap.put(bssid, sr);
            n += sr.level * sr.level;
        }
        return (float) Math.sqrt(n);
    }

    /**
     * Highest level in the map's ScanResults, or Integer.MIN_VALUE when the list is absent.
     */
    private static int maxLevel(HashMap m) {
        int ma = Integer.MIN_VALUE;
        List scanResults = (List) m.get("ScanResults");
        if (scanResults == null) {
            return ma;
        }
        for (Iterator i = scanResults.iterator(); i.hasNext(); ) {
            ScanResult sr = (ScanResult) i.next();
            ma = Math.max(ma, sr.level);
        }
        return ma;
    }

    public final void updateWifiState() {

        boolean wifiEnabled = wifiManager.isWifiEnabled();
        if (!wifiEnabled) {
            StateFlags.wifiDisabled.set(true);
        } else {
            StateFlags.wifiDisabled.set(false);
        }

        boolean scanEnabled = prefs.getBoolean("PREF_WIFI_SCAN", true);

        // Both cases clear latestResults, so toJson then returns an empty array.
        if (!scanEnabled || !wifiEnabled) {
            latestResults = null;
            return;
        }

        HashMap m = collectScanData();
        latestResults = (List) m.get("ScanResults");

        // An empty scan raises wifiScanEmpty and leaves the cache unchanged.
        if ((m == null) || (latestResults == null) || (latestResults.size() == 0)) {
            StateFlags.wifiScanEmpty.set(true);
            return;
        }
        StateFlags.wifiScanEmpty.set(false);

        float minCorr = Float.MAX_VALUE;
        int ma = maxLevel(m);
        int max0 = Integer.MIN_VALUE;
        int maxd = Integer.MIN_VALUE;

        int s = cache.size();
        List latestScanResults = (List) m.get("ScanResults");
        // The strongest BSSID of the new scan, which the loop looks for in each cached scan.
        String firstBssid = ((ScanResult) latestScanResults.get(0)).BSSID;

        Long longTs = (Long) m.get("time");
        if (longTs == null) {
            cache.add(m);
            return;
        }
        long latestTime = longTs.longValue();
        float tc = 0.f;
        int nc = 0;
        int compared = 0;

        for (int i = 0; i < s; ++i) {
            HashMap o = (HashMap) cache.get(i);
            if (o == null) {
                continue;
            }
            Long lts = (Long) o.get("time");
            if (lts == null) {
                continue;
            }
            long ts = lts.longValue();
            if (ts == latestTime) {
                continue;
            }

            int omax = maxLevel(o);
            if (omax > -60) {
                omax = -60;
            }
            max0 = Math.max(max0, omax);
            maxd = Math.max(maxd, omax - ma);
            List router = (List) o.get("ScanResults");
            // nc counts the cached scans that contain the new scan's strongest BSSID, at most once
            // per cached scan.
            for (Iterator j = router.iterator(); j.hasNext(); ) {
                ScanResult sr = (ScanResult) j.next();
                if (firstBssid.equals(sr.BSSID)) {
                    ++nc;
                    break;
                }
            }

            // cosine similarity of the signal levels of both scans
            float corr;
            if (router == null) {
                corr = Float.MAX_VALUE;
            } else if (latestScanResults == null) {
                corr = Float.MAX_VALUE;
            } else {
                HashSet bssidSet = new HashSet();
                HashMap bssidMap0 = new HashMap();
                HashMap bssidMap1 = new HashMap();
                // Both norms fill one shared set, so the loop walks the union of BSSIDs, while
                // only those present in both scans add to the product.
                float norm0 = norm(router, bssidSet, bssidMap0);
                float norm1 = norm(latestScanResults, bssidSet, bssidMap1);
                if ((norm0 == 0) || (norm1 == 0)) {
                    // A zero norm gives Float.MAX_VALUE, which pushes the average above 0.6.
                    corr = Float.MAX_VALUE;
                } else {
                    float prod = 0;
                    for (Iterator j = bssidSet.iterator(); j.hasNext(); ) {
                        String bssid = (String) j.next();
                        ScanResult sr0 = (ScanResult) bssidMap0.get(bssid);
                        ScanResult sr1 = (ScanResult) bssidMap1.get(bssid);
                        if ((sr0 == null) || (sr1 == null)) {
                            continue;
                        }
                        prod += sr0.level * sr1.level;
                    }
                    // Example: cached {A:-50, B:-60} and new {A:-50, C:-70} give norms 78.1 and
                    // 86.0 and a product of 2500, so corr is about 0.37.
                    corr = prod / norm0 / norm1;
                }
            }
            tc += corr;
            ++compared;
            minCorr = Math.min(minCorr, corr);
        }

        // With nothing to compare, as on the first scan, ac stays 1 and counts as similar.
        float ac = 1.f;
        if (compared > 0) {
            ac = tc / compared;
        }

        for (int i = 0; i < 9; ++i) {
            history[i] = history[i + 1];
        }

        // Example: from confidence 3, three scans in a row at or below 0.6 bring it to 0.
        if (ac > .6f) {
            history[9] = 1;
            confidence = Math.min(confidence + 1, 3);
            stableCount = Math.min(stableCount + 1, 3);
        } else {
            history[9] = 0;
            confidence = Math.max(confidence - 1, 0);
            stableCount = 0;
        }

        boolean lowLevel = false;
        boolean commonAps = true;
        // lowLevel is true when the strongest level is above -70 dBm, such as -65, and that blocks
        // wifiChanged.
        if (ma > -70) {
            lowLevel = true;
        }
        if (nc >= 3) {
            commonAps = false;
        }

        int prefGpsState = prefs.getInt("gps_state", 30);
        // wifiChanged needs confidence 0, gps_state 10, a strongest level at or below -70 and
        // fewer than three cached scans sharing the new strongest BSSID. Setting it also zeroes
        // stableCount.
        if ((confidence == 0) && (prefGpsState == 10)
                && !lowLevel && commonAps
                ) {
            StateFlags.wifiChanged.set(true);
            stableCount = 0;
        } else {
            StateFlags.wifiChanged.set(false);
        }
        // Three similar scans in a row mark the Wi-Fi stable and restore full confidence.
        if ((stableCount == 3) && ((prefGpsState == 20)
                || (prefGpsState == 30))
                ) {
            // gps_state defaults to 30, so an unset preference allows this.
            StateFlags.wifiStable.set(true);
            confidence = 3;
        } else {
            StateFlags.wifiStable.set(false);
        }

        // The scan is added only after the comparisons, so the loop above never sees the current
        // scan.
        cache.add(m);

    }
}
