package jp.drabelio.android.cl_smart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import com.google.firebase.FirebaseApp;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.api.BaseModel;
import app.api.request.ApiEndpoints;
import app.api.request.BaseRequest;
import app.core.SessionManager;
import stubs.StubServer;

/**
 * Base of the app's tests: the stand-in server from stubs/ runs in-process on a free port, a fresh one per test
 * class, and the app's base-URL setting points at it before the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; getPort() gives the one chosen.
        server = new StubServer(0, Paths.get("stubs", "seed.xml"));
        server.start();
        ApiEndpoints.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void finishRequestsAndForgetFirebase() throws InterruptedException {
        // Requests still under way answer through the main looper: they land in this test, not in the next
        // test's application.
        long end = System.currentTimeMillis() + 500;
        // The looper is drained for the full 500 ms even if nothing is pending. A reply later than
        // that is not caught.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The application is created anew for each test; FirebaseApp keeps its instances in static state.
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs the main looper until done holds: requests answer from a worker thread through it. */
    protected static void waitFor(BooleanSupplier done) {
        // The wait gives up after 20 s. The 5 ms sleep leaves worker threads time to answer
        // between drains.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What a request's listener was given. */
    protected static class Reply {
        public boolean done;
        /**
         * The code stays -1 until a listener runs; success sets it to 0.
         */
        public int code = -1;
        public String message;
        public BaseModel body;
    }

    /** Sends the request through BaseRequest.execute, as the screens do, and waits for its listener. */
    protected static Reply send(BaseRequest request) {
        final Reply reply = new Reply();
        request.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest req, BaseModel response) {
                reply.code = 0;
                reply.body = response;
                reply.done = true;
            }

            @Override
            public void onError(BaseRequest req, int status, String message) {
                reply.code = status;
                reply.message = message;
                reply.done = true;
            }
        });
        waitFor(() -> reply.done);
        return reply;
    }

    /** Logs in through SessionManager as the account screen does, and accepts the agreement as the splash does. */
    protected static void login(String accountId, String password) {
        final Reply reply = new Reply();
        SessionManager settings = CLApplication.instance.getSettingsStore();
        settings.setAutoLoginEnabled(true);
        settings.loginWithCode(accountId, password, null, new SessionManager.Callback() {
            @Override
            public void onSuccess(BaseModel model) {
                reply.code = 0;
                reply.done = true;
            }

            @Override
            public void onError(int code, String message) {
                reply.code = code;
                reply.done = true;
            }
        });
        waitFor(() -> reply.done);
        // Any non-zero code from onError fails the test with that code.
        if (reply.code != 0) {
            fail("login failed: " + reply.code);
        }
    }

    /** Hands the fragment a saved state, which the framework gives to its onCreate and onCreateView. */
    protected static void withSavedState(Fragment fragment) {
        Bundle state = new Bundle();
        state.putBoolean("restored", true);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // The parcel is rewound so createFromParcel reads the bundle from its start.
        parcel.setDataPosition(0);
        fragment.setInitialSavedState(Fragment.SavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    /** Starts MainActivity as SplashActivity hands over to it, with the given status. */
    protected static MainActivity startMain(int status) {
        Intent intent = new Intent(CLApplication.instance, MainActivity.class);
        intent.putExtra("statusCode", status);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Drains the main looper so work posted during startup has run before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
