package com.ixnoria.core;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import com.ixnoria.TestSupport;
import com.ixnoria.stub.StubApiServer;
import com.ixnoria.user.content.data.ALEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void registers() throws Exception {
        TestSupport.resetProcess();
        StubApiServer stub = TestSupport.startStub(null);
        try {
            Ixnoria ix = Ixnoria.init(RuntimeEnvironment.getApplication());
            TestSupport.Recorder r = new TestSupport.Recorder();
            ix.register(TestSupport.APP_ID, TestSupport.SECRET, r);
            Object[] e = r.next();
            System.out.println(e[0] + " " + e[1]);
            assertEquals(ALEvents.REGISTRATION_CALLBACK, e[0]);
        } finally {
            stub.stop();
        }
    }
}
