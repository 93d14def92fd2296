/*
 * Runs the car screen after a real login through the login screen: the status shown, toasts for
 * new events, press-and-hold commands, the drawer rows, logout, an expired session and what
 * reaches the crash log. Tests change or read the car's state on the server to see what a command
 * did. They advance the main looper's clock so that delayed work on the main thread gets to run.
 */
package ru.melritra.pandect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Host {

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Waits until imgEngineBk can be found and the status line has left its connecting text.
     */
    static MainActivity connected(String login, String password) throws Exception {
        MainActivity main = logIn(login, password);
        await(() -> main.findViewById(R.id.imgEngineBk) != null && !text(main, R.id.txtStateCentral)
                .equals(main.getString(R.string.connecting_to_server)));
        return main;
    }

    @Test
    public void statusShowsTheCarAndNewEventsToast() throws Exception {
        MainActivity main = connected("ivan", "1111");
        assertEquals(main.getString(R.string.under_protection), text(main, R.id.txtStateCentral));
        assertEquals("₽230.50", text(main, R.id.txtSimBalance));
        assertEquals("12.6V", text(main, R.id.txtVoltage));
        assertEquals("18°C", text(main, R.id.txtTemperature));
        assertEquals("55%", text(main, R.id.txtFuel));
        assertEquals(main.getString(R.string.online), text(main, R.id.txtOnlineState));
        assertEquals("2", text(main, R.id.txtAlarmCount));
        assertTrue(main.findViewById(R.id.imgTrunkSmall).getVisibility() == View.VISIBLE);
        // txtFrom must have left the empty two-line placeholder.
        assertTrue(!text(main, R.id.txtFrom).equals(main.getString(R.string.EmptyTwoLineString)));

        // Adds an alarm, code 3, with subcode 2 to the car's feed on the server.
        server.addEvent("1001", 3, 2);
        await(() -> {
            // Each pass moves the clock one second, so delayed work on the main looper runs until
            // the new event is toasted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return toast() != null && toast().contains("Тревога");
        });
        assertTrue(toast().contains("Открыта дверь"));
    }

    static void touch(View button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                button.getWidth() / 2f, button.getHeight() * 0.6f, 0));
    }

    /**
     * Presses and keeps holding while the looper's clock moves on, with no ACTION_UP.
     */
    static void hold(MainActivity main, int id, long millis) {
        touch(main.findViewById(id), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void holdingAButtonRunsItsCommand() throws Exception {
        MainActivity main = connected("ivan", "1111");
        // A 600 ms press released early sends nothing: bit 0 of bit_state_1 on the server is still
        // 1.
        hold(main, R.id.imgSecurityBk, 600);
        touch(main.findViewById(R.id.imgSecurityBk), MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, server.cars.get("1001").getInt("bit_state_1") & 1);

        // Holding for 1400 ms sends the command without a release: the toast confirms it, the
        // screen turns to without protection and the server clears bit 0.
        hold(main, R.id.imgSecurityBk, 1400);
        await(() -> toast() != null && toast().startsWith(main.getString(R.string.tst_msg_CommandSended)));
        assertEquals(main.getString(R.string.without_protection), text(main, R.id.txtStateCentral));
        assertEquals(0, server.cars.get("1001").getInt("bit_state_1") & 1);

        hold(main, R.id.imgTrunkBk, 1400);
        // The trunk command is held the same way and ends in the CmdError01 toast.
        await(() -> main.getString(R.string.CmdError01).equals(toast()));
    }

    @Test
    public void drawerShowsTheCarAndStartsEachRow() throws Exception {
        MainActivity main = connected("anna", "2222");
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.RecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        View header = menu.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Тойота Камри", ((TextView) header.findViewById(R.id.textView16)).getText().toString());

        View history = menu.findViewHolderForAdapterPosition(1).itemView;
        // A point 10 px inside row 1, sent as a real down and up on the RecyclerView so that its
        // own touch handling picks the row.
        float x = history.getX() + 10, y = history.getY() + 10;
        menu.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Intent events = shadowOf(main).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        // logIn picked the first listed car, whose id is 2001.
        assertEquals("2001", events.getStringExtra("DEVICE_ID"));

        main.selectDrawerItem(2);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(59.9386, map.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals(main.getString(R.string.Auto), map.getStringExtra("MARKER_TITLE"));
        main.selectDrawerItem(4);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.selectDrawerItem(3);
        // With several cars, row 3 finishes this screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void singleCarRowThreeLogsOut() throws Exception {
        Authorization auth = submit("ivan", "1111");
        MainActivity main = follow(auth, MainActivity.class);

        // With a single car the same row logs out: the token is cleared and the login screen is
        // asked for with CLEAR_EDITS.
        main.selectDrawerItem(3);
        assertEquals("", AppPreferences.getInstance().getAuthToken());
        Intent back = shadowOf(main).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("CLEAR_EDITS", false));
        auth.onNewIntent(back);
        assertEquals("", ((EditText) auth.findViewById(R.id.edLogin)).getText().toString());
        assertEquals("", ((EditText) auth.findViewById(R.id.edPassword)).getText().toString());
    }

    @Test
    public void expiredSessionLeadsToTheLoginScreen() throws Exception {
        MainActivity main = connected("ivan", "1111");
        // Logging the token out behind the car screen's back makes its next request fail with an
        // expired session.
        ApiTask logout = ApiTask.logout(null, AppPreferences.getInstance().getAuthToken());
        logout.execute();
        await(() -> logout.getResult() == ResultCode.OK);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return main.isFinishing();
        });
        assertEquals(main.getString(R.string.SessionIDError), toast());
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("CLEAR_EDITS", false));
        // Pausing this screen must leave the session toast showing.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        assertTrue(!shadowOf(ShadowToast.getLatestToast()).isCancelled());

        // A token the server never issued makes the history's first load fail with TokenError, and
        // the history screen finishes.
        AppPreferences.getInstance().setAuthToken("never-issued");
        EventsActivity events = open(EventsActivity.class, new Intent().putExtra("DEVICE_ID", "1001"));
        await(events::isFinishing);
        assertEquals(main.getString(R.string.TokenError), toast());
    }

    @Test
    public void crashesAndFailedTasksAreRecordedButNotCancelledOnes() throws Exception {
        // An exception nobody catches on a new thread must reach the log under the CrashHandler
        // tag.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("uncaught");
        });
        thread.start();
        thread.join();
        assertTrue(recorded(IllegalStateException.class));

        ApiTask failed = ApiTask.fullLogon(null, "ivan", "0000");
        failed.execute();
        // A wrong password ends in USER_NOT_FOUND, and a ParseException is logged.
        await(() -> failed.getResult() == ResultCode.USER_NOT_FOUND);
        assertTrue(recorded(ParseException.class));

        ApiTask cancelled = ApiTask.iAmAlive(null, "any");
        synchronized (server) {
            cancelled.execute();
            Thread.sleep(300);
            cancelled.detach();
        }
        // A detached task ends as CANCEL, and no ServerException may be logged for it, even 300 ms
        // later.
        await(() -> cancelled.getResult() == ResultCode.CANCEL);
        Thread.sleep(300);
        assertTrue(!recorded(ServerException.class));
    }

    static boolean recorded(Class<? extends Throwable> type) {
        return ShadowLog.getLogsForTag("CrashHandler").stream().anyMatch(log -> type.isInstance(log.throwable));
    }
}
