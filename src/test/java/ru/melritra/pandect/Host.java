package ru.melritra.pandect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import ru.melritra.pandect.stub.ApiServer;

/**
 * What every test shares: the server stand-in as the API, fresh preferences, and waiting for
 * tasks that finish on the main looper.
 */
public abstract class Host {
    ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        System.setProperty("pandect.api", server.address());
        Field prefs = AppPreferences.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the given one started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + next, next != null && next.getComponent().getClassName().equals(type.getName()));
        return open(type, next);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in without a screen and stores the token, as the login screen does. */
    static void saveToken(String login, String password) throws InterruptedException {
        ApiTask logon = ApiTask.fullLogon(null, login, password);
        logon.execute();
        await(() -> logon.getResult() == ResultCode.OK);
        AppPreferences.getInstance().setAuthToken(logon.getAccessToken());
    }

    /** Fills in the login form, presses the button and waits for the logon to finish. */
    static Authorization submit(String login, String password) throws InterruptedException {
        Authorization auth = open(Authorization.class, new Intent());
        ((EditText) auth.findViewById(R.id.edLogin)).setText(login);
        ((EditText) auth.findViewById(R.id.edPassword)).setText(password);
        auth.findViewById(R.id.btnLogin).performClick();
        assertTrue(!auth.findViewById(R.id.btnLogin).isEnabled());
        await(() -> auth.findViewById(R.id.btnLogin).isEnabled());
        return auth;
    }

    /** Logs in through the login screen and opens the account's first car. */
    static MainActivity logIn(String login, String password) throws InterruptedException {
        Authorization auth = submit(login, password);
        ListView cars = (ListView) auth.findViewById(R.id.lstCars);
        if (cars.getCount() > 0) shadowOf(cars).performItemClick(0);
        return follow(auth, MainActivity.class);
    }
}
