/*
 * Tests the pure track rules and the visit cells with hand-built points whose numbers are chosen
 * so that each threshold shows. It also drives the registration handler's failure callbacks and
 * the response parser against the stub server. Points differ only in latitude, so distances can be
 * read along a meridian. Only the last two tests reset the process or touch the network.
 */
package com.ixnoria.core;

import static org.junit.Assert.*;

import com.ixnoria.TestSupport;
import com.ixnoria.core.model.BaseRecord;
import com.ixnoria.core.model.IntPair;
import com.ixnoria.core.model.Reading;
import com.ixnoria.net.ResponseParser;
import com.ixnoria.stub.StubApiServer;
import com.ixnoria.user.content.data.ALEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Track analysis, visit cells, response parsing and the handlers' error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a sample with a fixed longitude, so each distance between points comes from the
     * latitude difference alone.
     */
    private static BaseRecord point(int latE6, int timeS, int radiusM, int intervalS) {
        BaseRecord r = new BaseRecord();
        r.latE6 = latE6;
        r.lngE6 = -122419400;
        r.timeS = timeS;
        r.radiusM = radiusM;
        r.intervalS = intervalS;
        return r;
    }

    @Test
    public void weightedQualityWeighsCountedPointsByTheTimeTheyCover() {
        int now = (int) (System.currentTimeMillis() / 1000);
        // Points 20 s apart with intervals 30, 5 and 20 and radii 100, 500 and 30. The expected
        // value works out to (40 + 6) / 60, about 0.767.
        ArrayList points = new ArrayList(Arrays.asList(point(0, now - 60, 100, 30), point(0, now - 40, 500, 5), point(0, now - 20, 30, 20)));
        assertEquals((1.0f * 40 + 0.3f * 20) / 60, TrackAnalyzer.weightedQuality(points), 0.02f);
        assertEquals(0, TrackAnalyzer.weightedQuality(new ArrayList()), 0);
    }

    @Test
    public void highSpeedRatioSkipsBadSegmentsAndReportsNoTime() {
        HashMap stats = new HashMap();
        // The third arguments 10 and 30 add up to the 40 s total, so the 50 m/s segment is left
        // out. The ratio 0.25 is the 10 s at 2 m/s over those 40 s.
        ArrayList segments = new ArrayList(Arrays.asList(new Reading(2f, 0, 10), new Reading(0.5f, 0, 30), new Reading(50f, 0, 100)));
        assertEquals(0.25f, TrackAnalyzer.highSpeedRatio(segments, stats), 0.0001f);
        assertEquals(40, stats.get("totalTime"));
        // With no segments there is no time to divide by, so -1 comes back and the high-speed time
        // is reset to 0.
        assertEquals(-1f, TrackAnalyzer.highSpeedRatio(new ArrayList(), stats), 0);
        assertEquals(0, stats.get("highSpeedTime"));
    }

    @Test
    public void buildSegmentsMeasuresSpeedOverEachThreePoints() {
        // 111 m a minute along a meridian: about 1.85 m/s
        ArrayList points = new ArrayList(Arrays.asList(point(37000000, 1000, 10, 60), point(37001000, 1060, 10, 60), point(37002000, 1120, 10, 60)));
        // Three points make one segment spanning the middle 60 s. 111 m over 60 s gives 1.85 m/s.
        ArrayList segments = TrackAnalyzer.buildSegments(points);
        assertEquals(1, segments.size());
        assertEquals(1.85f, ((Reading) segments.get(0)).speed, 0.02f);
        assertEquals(60, ((Reading) segments.get(0)).spanS);
        // Two points are too few for any segment.
        assertEquals(0, TrackAnalyzer.buildSegments(new ArrayList(points.subList(0, 2))).size());

        // a point far off the line: the direct distance over the whole span, at the midpoint time
        int now = (int) (System.currentTimeMillis() / 1000);
        // The middle point is 11 km off the line. The speed comes from the 2000 microdegrees (222
        // m) between the ends over 120 s, stamped at the middle point's time.
        points = new ArrayList(Arrays.asList(point(37000000, now, 10, 60), point(37100000, now + 60, 10, 60), point(37002000, now + 120, 10, 60)));
        assertEquals(222f / 120, ((Reading) TrackAnalyzer.buildSegments(points).get(0)).speed, 0.03f);
        assertEquals(now + 60, ((Reading) TrackAnalyzer.buildSegments(points).get(0)).timeS);

        // time running backwards stops the building, keeping what was built
        points = new ArrayList(Arrays.asList(point(36999000, 940, 10, 60), point(37000000, 1000, 10, 60),
                point(37010000, 1060, 10, 60), point(37000100, 900, 10, 60)));
        // The fourth point's time, 900, is earlier than 1060, so building stops after the first
        // triple's segment.
        assertEquals(1, TrackAnalyzer.buildSegments(points).size());
    }

    @Test
    public void centroidAndLatestSample() {
        // Latitudes 10, 30 and 20 average 20. Two points share the latest time, 9.
        ArrayList points = new ArrayList(Arrays.asList(point(10, 5, 0, 0), point(30, 9, 0, 0), point(20, 9, 0, 0)));
        IntPair c = TrackAnalyzer.centroid(points);
        assertEquals(20, c.getFirst());
        assertEquals(-122419400, c.getSecond());
        assertNull(TrackAnalyzer.centroid(new ArrayList()));
        // In the tie at time 9 the earlier entry in the list wins, so latitude 30 comes back.
        assertEquals(30, TrackAnalyzer.latestSample(points).latE6);
        // An empty list still gives a sample object rather than null.
        assertNotNull(TrackAnalyzer.latestSample(new ArrayList()));
    }

    @Test
    public void visitTrackerReportsOnlyAFirstVisitAtASuitableDistanceAfterAGap() {
        VisitTracker cells = new VisitTracker();
        long old = System.currentTimeMillis() - 600000;
        assertFalse("first cell ever", cells.recordVisit(37774900, -122419400, old));
        assertFalse("too soon", cells.recordVisit(37784900, -122419400, System.currentTimeMillis() - 1000));
        assertFalse("seen before", cells.recordVisit(37774900, -122419400, old));
        // 500 microdegrees is about 55 m, under the 100 m minimum.
        assertFalse("under 100 m", cells.recordVisit(37775400, -122419400, old));
        // 20000 microdegrees, about 2.2 km, from the first cell, with the visit time 10 minutes
        // old.
        assertTrue(cells.recordVisit(37794900, -122419400, old));
        // 1.12 degrees is about 124 km, beyond the 100 km limit.
        assertFalse("over 100 km", cells.recordVisit(38894900, -122419400, old));

        // pruning forgets cells over 2 km away, so they count as new again
        assertFalse(cells.recordVisit(37794900, -122419400, old));
        // The first cell lies about 2.2 km from this point, so pruning here drops it and the next
        // visit to it counts as new.
        cells.pruneCells(37794900, -122419400);
        assertTrue(cells.recordVisit(37774900, -122419400, old));
    }

    @Test
    public void handlersTurnBadAnswersAndFailuresIntoErrorEvents() throws Exception {
        TestSupport.resetProcess();
        TestSupport.Recorder listener = new TestSupport.Recorder();
        RegistrationHandler handler = new RegistrationHandler(Ixnoria.init(RuntimeEnvironment.getApplication()), listener);
        // A body that is not JSON is reported as a server error.
        handler.onComplete("Service Unavailable");
        assertEquals(ALEvents.SERVER_ERROR_CALLBACK, listener.next()[0]);
        handler.onComplete(null);
        assertEquals(ALEvents.SERVER_ERROR_CALLBACK, listener.next()[0]);
        // The server's error text is passed on as the second element of the event.
        handler.onComplete("{\"error\":\"bad signature\"}");
        assertEquals("bad signature", listener.next()[1]);
        // A body without the user part is still a server error.
        handler.onComplete("{\"uid\":\"u\"}");
        assertEquals("no user", ALEvents.SERVER_ERROR_CALLBACK, listener.next()[0]);
        handler.onIOException(new IOException("refused"));
        assertEquals(ALEvents.GENERAL_ERROR_CALLBACK, listener.next()[0]);
        handler.onMalformedURLException(new Exception("bad url"));
        assertEquals(ALEvents.GENERAL_ERROR_CALLBACK, listener.next()[0]);
        // None of the failures signs a user in.
        assertEquals(-1, SessionState.getInstance().userId);
    }

    @Test
    public void responseParserReadsErrorBodiesAndRefusesNonObjects() throws Exception {
        StubApiServer stub = TestSupport.startStub(null);
        try {
            // Posting an empty bundle gets an error object back from the stub, and parseJson still
            // returns it as an object.
            String body = ResponseParser.request(stub.getUrl() + "/records/", "POST", new android.os.Bundle());
            assertTrue(ResponseParser.parseJson(body).has("error"));
        } finally {
            stub.stop();
        }
        try {
            // A JSON array is rejected with an exception.
            ResponseParser.parseJson("[1,2]");
            fail();
        } catch (Exception expected) {
        }
    }
}
