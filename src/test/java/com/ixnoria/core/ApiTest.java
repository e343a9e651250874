/*
 * Runs the SDK's account and upload paths against a live stub server under Robolectric. Register
 * and authenticate must leave the server's user in SessionState and the default shared
 * preferences, and bad arguments must throw before any callback. Queued records must reach the
 * stub only for a signed-in user whose token the server accepts, either from flush or from a
 * network change. Each test starts from resetProcess, a fresh stub and Ixnoria.init, and takes
 * callbacks from a Recorder.
 */
package com.ixnoria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.ixnoria.TestSupport;
import com.ixnoria.stub.StubApiServer;
import com.ixnoria.user.content.data.ALEvents;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.InvalidParameterException;

/** Registration, authentication and the record upload against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private Application app;
    private SharedPreferences prefs;
    private StubApiServer stub;
    private Ixnoria ixnoria;
    /**
     * JUnit makes a new instance for each test, so this queue never carries events over from
     * another test.
     */
    private TestSupport.Recorder listener = new TestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        // resetProcess runs first, so singletons, flags and Config values left by other tests
        // cannot leak in.
        TestSupport.resetProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        stub = TestSupport.startStub(null);
        ixnoria = Ixnoria.init(app);
    }

    @After
    public void tearDown() {
        // Stopping the stub frees its port; the next setUp restores Config.apiUrl through
        // resetProcess.
        stub.stop();
    }

    @Test
    public void registerSavesTheAccountTheServerMade() throws Exception {
        ixnoria.register(TestSupport.APP_ID, TestSupport.SECRET, listener);
        Object[] event = listener.next();
        // The callback data is the server's JSON reply, whose user object holds the id, name,
        // token and join date compared below.
        assertEquals(ALEvents.REGISTRATION_CALLBACK, event[0]);
        JSONObject user = ((JSONObject) event[1]).getJSONObject("user");
        SessionState session = SessionState.getInstance();
        assertEquals(user.getLong("userid"), session.userId);
        assertEquals(user.getString("username"), session.userName);
        assertEquals(user.getString("token"), session.token);
        // The preferences keep the user id, the uid from the top level of the reply, and the join
        // date under register_time.
        assertEquals(user.getLong("userid"), prefs.getLong("userid", -1));
        assertEquals(((JSONObject) event[1]).getString("uid"), prefs.getString("uid", null));
        assertEquals(user.getLong("joindate"), prefs.getLong("register_time", 0));
        // The saved token must differ from the token the server sent, so prefs never hold it as
        // received.
        assertNotEquals(user.getString("token"), prefs.getString("token", ""));
    }

    @Test
    public void registerRefusesBadArgumentsAndReportsAWrongSecret() throws Exception {
        try {
            // A blank secret (a single space counts) and a null listener both throw at once and
            // produce no callback, which is why the first event seen afterwards belongs to the
            // wrong-secret call.
            ixnoria.register(TestSupport.APP_ID, " ", listener);
            fail();
        } catch (InvalidParameterException expected) {
        }
        try {
            ixnoria.register(TestSupport.APP_ID, TestSupport.SECRET, null);
            fail();
        } catch (InvalidParameterException expected) {
        }
        ixnoria.register(TestSupport.APP_ID, "wrong", listener);
        // A wrong secret comes back as exactly one SERVER_ERROR callback, the user id stays -1 and
        // nothing else is queued.
        assertEquals(ALEvents.SERVER_ERROR_CALLBACK, listener.next()[0]);
        assertEquals(-1, SessionState.getInstance().userId);
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void authenticateKeepsOneUserPerUid() throws Exception {
        try {
            // An empty uid throws before any request is made.
            ixnoria.authenticate("", TestSupport.APP_ID, TestSupport.SECRET, listener);
            fail();
        } catch (InvalidParameterException expected) {
        }
        ixnoria.authenticate("alice@app", TestSupport.APP_ID, TestSupport.SECRET, listener);
        Object[] event = listener.next();
        assertEquals(ALEvents.AUTHENTICATE_CALLBACK, event[0]);
        // The uid kept in prefs is the one passed in, whereas register takes it from the reply.
        assertEquals("alice@app", prefs.getString("uid", null));
        long userId = SessionState.getInstance().userId;
        assertTrue(userId > 0);

        // Authenticating again with the same uid must give back the user made the first time, not
        // a new one.
        ixnoria.authenticate("alice@app", TestSupport.APP_ID, TestSupport.SECRET, listener);
        assertEquals(ALEvents.AUTHENTICATE_CALLBACK, listener.next()[0]);
        assertEquals(userId, SessionState.getInstance().userId);
    }

    /**
     * Adds n records of type tick, numbered 0 to n-1, to the SDK's local queue.
     */
    private void queue(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            ixnoria.getNetworkManager().addRecord(new JSONObject().put("type", "tick").put("n", i));
        }
    }

    @Test
    public void flushUploadsQueuedRecordsOnlyForASignedInUser() throws Exception {
        queue(3);
        ixnoria.flush();
        // The fixed sleep gives an upload time to happen; the three records must still be queued
        // after it because no user is signed in yet.
        Thread.sleep(300);
        assertEquals("kept while unregistered", 3, ixnoria.getDBHelper().getRecords(10).size());

        ixnoria.register(TestSupport.APP_ID, TestSupport.SECRET, listener);
        listener.next();
        final long userId = SessionState.getInstance().userId;
        ixnoria.flush();
        // After register the same flush uploads all three and empties the queue; the stub keeps
        // them in order, so index 2 holds n = 2.
        TestSupport.await(() -> ixnoria.getDBHelper().getRecords(10).isEmpty());
        assertEquals(3, stub.records(userId).length());
        assertEquals(2, stub.records(userId).getJSONObject(2).getInt("n"));

        // a token the server does not know: the batch is kept for the next try
        SessionState.getInstance().token = "stale";
        queue(2);
        // The stub refuses the stale token, so the two new records stay queued and the user's
        // count on the server stays at 3.
        ixnoria.flush();
        Thread.sleep(300);
        assertEquals(2, ixnoria.getDBHelper().getRecords(10).size());
        assertEquals(3, stub.records(userId).length());
    }

    @Test
    public void connectedNetworkRefreshFlushesTheQueue() throws Exception {
        ixnoria.register(TestSupport.APP_ID, TestSupport.SECRET, listener);
        listener.next();
        queue(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network on refresh uploads nothing, so the one record stays.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, false));
        NetworkStateMonitor.getInstance(app).refresh();
        Thread.sleep(300);
        assertEquals(1, ixnoria.getDBHelper().getRecords(10).size());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Switching to a connected network and refreshing the monitor is enough to empty the
        // queue, with no flush call from the test.
        NetworkStateMonitor.getInstance(app).refresh();
        TestSupport.await(() -> ixnoria.getDBHelper().getRecords(10).isEmpty());
        assertEquals(1, stub.records(SessionState.getInstance().userId).length());
    }
}
