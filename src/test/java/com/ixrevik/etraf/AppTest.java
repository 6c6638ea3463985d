/*
 * Base for Robolectric tests that talk to BackendServer over HTTP. The server is started before
 * each test and stopped and reset after it. The static helpers drive the app's asynchronous calls
 * to completion by running the main looper.
 */
package com.ixrevik.etraf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.UserApi;
import com.ixrevik.etraf.util.ServerConfig;
import com.ixrevik.etraf.util.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Tests against the stand-in server, which runs in this JVM. Test classes run in a JVM each (the
 * app's singletons keep the first Application), so tests of one class share the app's state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void startServer() {
        // The server listens on the configured API base URL, so the app's requests reach it
        // unchanged.
        BackendServer.start(ServerConfig.getInstance().getApiBaseUrl());
    }

    @After
    public void stopServer() {
        BackendServer.stop();
        // Reset after stop, so the next test starts with empty server state. App-side state is not
        // cleared.
        BackendServer.reset();
    }

    /** Runs the main looper until the condition holds: the server answers on pool threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the tasks posted to the main looper, where HttpCallback delivers responses.
            // Callbacks therefore run only inside this call.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once 10 s have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers the phone with the code the server sends, then logs in as the app does. */
    public static void loginAs(String phone, String password) {
        // A one-element array lets the lambda store the reply, because locals captured by a lambda
        // must be effectively final.
        BaseResponse[] sent = new BaseResponse[1];
        UserApi.sendVerifyCode(phone, UserApi.VerifyCodeType.REGISTER, r -> sent[0] = r);
        waitUntil(() -> sent[0] != null);
        BaseResponse[] registered = new BaseResponse[1];
        // Uses the code the server recorded for this phone after the send above.
        UserApi.register(phone, "", password, BackendServer.lastSmsCode(phone), r -> registered[0] = r);
        waitUntil(() -> registered[0] != null);
        assertTrue(registered[0].getMessage(), registered[0].isSuccess());
        // The "pending" marker tells "not called yet" apart from a call with null, which means
        // success.
        String[] error = {"pending"};
        new ProfileManager(RuntimeEnvironment.getApplication()).updateProfile(phone, password, e -> error[0] = e);
        waitUntil(() -> !"pending".equals(error[0]));
        // A non-null error fails the test, and its text becomes the failure message.
        assertTrue(error[0], error[0] == null);
    }
}
