/*
 * Runs ALPlaceManager's queries and its current-place tracking against the stub API server. setUp
 * registers a user on the stub loaded with its default data. Each query answers through the
 * Recorder listener, whose next event is checked for type and list payload. The tracking test
 * restarts the stub with stays written to a file, signs in again, then publishes location events
 * through UpdateNotifier and polls the manager's state.
 */
package com.ixnoria.user.content;

import static org.junit.Assert.*;

import com.ixnoria.TestSupport;
import com.ixnoria.core.Ixnoria;
import com.ixnoria.core.UpdateNotifier;
import com.ixnoria.core.model.Event;
import com.ixnoria.core.model.EventType;
import com.ixnoria.stub.StubApiServer;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.Place;
import com.ixnoria.user.content.data.PlaceProfile;
import com.ixnoria.user.content.data.UserStay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The place queries and the current-place detection against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PlaceManagerTest {
    private StubApiServer stub;
    private ALPlaceManager places;
    private TestSupport.Recorder listener = new TestSupport.Recorder();

    /**
     * Registration's own callback is taken off the listener, so the first answer read in each test
     * belongs to that test.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcess();
        stub = TestSupport.startStub(null);
        Ixnoria ixnoria = Ixnoria.init(RuntimeEnvironment.getApplication());
        ixnoria.register(TestSupport.APP_ID, TestSupport.SECRET, listener);
        listener.next();
        places = ixnoria.getPlaceManager();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Takes the next event and checks its type. The payload is returned as the list it is expected
     * to be.
     */
    private List<?> answer(ALEvents expected) throws Exception {
        Object[] event = listener.next();
        assertEquals(expected, event[0]);
        return (List<?>) event[1];
    }

    @Test
    public void queriesBringTheServersListsWithoutTheBadEntries() throws Exception {
        // stays.json: 101 to 105 on 1 and 2 December 2026; 105 lacks its device id
        places.getUserStays(1796083200L, 1796256000L, listener);
        // The query covers 172800 s (two days); of the five stays, 105 is dropped for its missing
        // device id.
        List<?> stays = answer(ALEvents.USERSTAYS_QUERY_CALLBACK);
        assertEquals(4, stays.size());
        assertEquals(101, ((UserStay) stays.get(0)).getId());
        assertEquals("Office", ((UserStay) stays.get(1)).getSelectedPlace().getName());
        assertEquals(2, ((UserStay) stays.get(0)).getCandidates().size());

        // Starting 86400 s later leaves only the second day's two stays.
        places.getUserStays(1796169600L, 1796256000L, listener);
        assertEquals(2, answer(ALEvents.USERSTAYS_QUERY_CALLBACK).size());

        // place 5 has no name
        places.getPlaces(listener);
        // Place 5 is dropped for its missing name, so two profiles remain.
        List<?> profiles = answer(ALEvents.PLACES_QUERY_CALLBACK);
        assertEquals(2, profiles.size());
        PlaceProfile office = (PlaceProfile) profiles.get(1);
        assertEquals(3, office.getId());
        assertEquals(2, office.getVisitCount());
        assertEquals(1796115600L, office.getTimeOfFirstVisit());
        assertEquals(1796220000L, office.getTimeOfLastVisit());

        // Only stay 102 belongs to place 3.
        places.getUserStaysOfPlace(3, listener);
        List<?> atOffice = answer(ALEvents.USERSTATS_OF_A_PLACE_CALLBACK);
        assertEquals(1, atOffice.size());
        assertEquals(102, ((UserStay) atOffice.get(0)).getId());

        // one of stay 105's two candidates has no position
        places.getCandidates(105, listener);
        // The candidate without a position is dropped, leaving one.
        List<?> candidates = answer(ALEvents.USERSTAY_CANDIDATES_CALLBACK);
        assertEquals(1, candidates.size());
        assertEquals("Bakery", ((Place) candidates.get(0)).getName());

        // An unknown stay id comes back as a server error, not as an empty list.
        places.getCandidates(999, listener);
        assertEquals(ALEvents.SERVER_ERROR_CALLBACK, listener.next()[0]);
    }

    /**
     * Replaces the stub with one that serves the given stays from a temporary file. The user signs
     * in again against the new server, and the authentication event is consumed.
     */
    private void serveStays(String stays) throws Exception {
        stub.stop();
        File file = File.createTempFile("stays", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), stays.getBytes("UTF-8"));
        StubApiServer next = TestSupport.startStub(file);
        // the same users: sign in again on the new server
        Ixnoria.getInstance().authenticate("walker", TestSupport.APP_ID, TestSupport.SECRET, listener);
        listener.next();
        // Keeps the new stub, so that tearDown and the next call stop it.
        stub = next;
    }

    /**
     * Builds a stay with device id 7 and selected place "1", named Home, at the same centroid each
     * time.
     */
    private String stay(long id, long start, long end) {
        return "{\"id\":" + id + ",\"startTime\":" + start + ",\"endTime\":" + end + ",\"deviceId\":7,"
                + "\"centroidLatE6\":37774900,\"centroidLngE6\":-122419400,"
                + "\"selectedPoi\":{\"id\":\"1\",\"latE6\":37774900,\"lngE6\":-122419400,\"name\":\"Home\"}}";
    }

    /**
     * Publishes a location event with no payload, which the place manager receives as an observer
     * of the notifier.
     */
    private void locationEvent() {
        UpdateNotifier.getInstance().update(null, new Event(EventType.LOCATION, null));
    }

    @Test
    public void locationEventsDetectArrivalThenDepartureAndAnEmptyAnswerResets() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        serveStays("[" + stay(7, now - 3600, now + 600) + "]");
        locationEvent();
        locationEvent();
        // Detection runs asynchronously after the events, so the test polls for the state.
        TestSupport.await(() -> places.state == PlaceState.ARRIVAL_DETECTED);
        assertEquals(7, places.getCurrentStay().getId());

        // the stay has ended on the server
        serveStays("[" + stay(7, now - 3600, now - 60) + "]");
        // The stay ended 60 s ago, so the next event should report a departure.
        locationEvent();
        TestSupport.await(() -> places.state == PlaceState.DEPARTURE_DETECTED);
        assertEquals(7, places.lastStay.getId());
        assertNull(places.getCurrentStay());

        serveStays("[]");
        // An empty answer resets the state and forgets the last stay.
        locationEvent();
        TestSupport.await(() -> places.state == PlaceState.UNKNOWN);
        assertNull(places.lastStay);
    }

    @Test
    public void sameVisitIsTheSameStayOrAnOverlappingStayAtTheSamePlace() throws Exception {
        org.json.JSONObject a = new org.json.JSONObject(stay(1, 1000, 2000));
        UserStay first = UserStay.deserializeFromJson(a);
        // Same id: the same visit, even though the times do not overlap.
        assertTrue(ALPlaceManager.isSameVisit(first, UserStay.deserializeFromJson(new org.json.JSONObject(stay(1, 5000, 6000)))));
        // Different id, but 1500–3000 overlaps 1000–2000 at the same place.
        assertTrue(ALPlaceManager.isSameVisit(first, UserStay.deserializeFromJson(new org.json.JSONObject(stay(2, 1500, 3000)))));
        // 2000–3000 only touches 1000–2000 at 2000, which does not count as overlap.
        assertFalse(ALPlaceManager.isSameVisit(first, UserStay.deserializeFromJson(new org.json.JSONObject(stay(2, 2000, 3000)))));
        a.getJSONObject("selectedPoi").put("id", "9");
        // Changing the selected place id to "9" breaks the match despite the overlap.
        assertFalse(ALPlaceManager.isSameVisit(UserStay.deserializeFromJson(a), UserStay.deserializeFromJson(new org.json.JSONObject(stay(2, 1500, 3000)))));
    }
}
