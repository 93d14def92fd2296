/*
 * Checks how ApiTask turns the server's error replies into result codes and string resources, and
 * how MainFragment turns a status reply into screen state and into the command each button would
 * send. Three helpers reach into the app's internals. finished runs a task to its end, reply feeds
 * the car screen one parsed reply through a private method, and command captures the task a button
 * would build. The tests share Host's server and stored preferences, so order matters inside each
 * test: the token is saved before any command is sent, and the server is stopped last.
 */
package ru.melritra.pandect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {

    /**
     * Starts the task and blocks until its result leaves UNAVAILABLE, which these tests treat as
     * the mark of a task still in flight.
     */
    static ApiTask finished(ApiTask task) throws InterruptedException {
        task.execute();
        await(() -> task.getResult() != ResultCode.UNAVAILABLE);
        return task;
    }

    static String message(int id) {
        return WholeApp.getInstance().getString(id);
    }

    @Test
    public void errorRepliesMapToResultCodesAndMessages() throws Exception {
        // A token the server never issued, so this first call has to come back as INVALID_TOKEN.
        String bogus = "never-issued";
        ApiTask invalid = finished(ApiTask.iAmAlive(null, bogus));
        assertEquals(ResultCode.INVALID_TOKEN, invalid.getResult());
        assertEquals(message(R.string.TokenError), invalid.getErrorMessage());

        // From here on every call carries anna's stored token. The expectations below need car
        // 2002 to be offline, car 1001 to belong to another account, and 99 to be no known
        // command.
        saveToken("anna", "2222");
        String anna = AppPreferences.getInstance().getAuthToken();
        ApiTask offline = finished(ApiTask.runCommand(null, anna, "2002", 2, 0));
        assertEquals(ResultCode.GSM_UNREACHABLE, offline.getResult());
        assertEquals(message(R.string.GSMUnreachableError), offline.getErrorMessage());
        ApiTask notOwned = finished(ApiTask.runCommand(null, anna, "1001", 2, 0));
        assertEquals(ResultCode.NO_PERMISSIONS, notOwned.getResult());
        assertEquals(message(R.string.NoPermissionsError), notOwned.getErrorMessage());
        ApiTask unknown = finished(ApiTask.runCommand(null, anna, "2001", 99, 0));
        assertEquals(ResultCode.WRONG_PARAMETERS, unknown.getResult());
        assertEquals(message(R.string.WrongParametersError), unknown.getErrorMessage());
        // A successful call gives OK and leaves the error message null.
        ApiTask ok = finished(ApiTask.iAmAlive(null, anna));
        assertEquals(ResultCode.OK, ok.getResult());
        assertNull(ok.getErrorMessage());

        // With the server stopped, the next call fails to connect instead of getting an error
        // reply, so nothing later in this test may need the server.
        server.stop();
        ApiTask down = finished(ApiTask.iAmAlive(null, anna));
        assertEquals(ResultCode.IO_EXCEPTION, down.getResult());
        assertEquals(message(R.string.ConnectionError), down.getErrorMessage());
    }

    @Test
    public void commandResultCodesNameTheFailureOfEachCommand() throws Exception {
        // The instance only serves as the target for the private method; it is never executed, so
        // its token is never used.
        ApiTask task = ApiTask.iAmAlive(null, "");
        // By the messages expected below, the first argument is the command number (4 start
        // engine, 8 stop, 1 protection on, 2 off) and the second is the result code reported for
        // it.
        Method errorMessage = ApiTask.class.getDeclaredMethod("errorMessage", int.class, int.class);
        errorMessage.setAccessible(true);
        // Code -1 gives the missing-result message and code 0 gives no message. Code 1 gives the
        // generic CmdError01 even for command 22.
        assertEquals(message(R.string.CmdError_NoUcr), errorMessage.invoke(task, 4, -1));
        assertNull(errorMessage.invoke(task, 4, 0));
        assertEquals(message(R.string.CmdError01), errorMessage.invoke(task, 22, 1));
        assertEquals(message(R.string.CmdError_ProtectionOn_06), errorMessage.invoke(task, 1, 6));
        assertEquals(message(R.string.CmdError_ProtectionOff_03), errorMessage.invoke(task, 2, 3));
        assertEquals(message(R.string.CmdError_StartEngine_02), errorMessage.invoke(task, 4, 2));
        assertEquals(message(R.string.CmdError_StopEngine_03), errorMessage.invoke(task, 8, 3));
        // A code with no message of its own for that command falls back to CmdError_Unknown
        // followed by the number. The endsWith check shows that the resource ends in a space, so
        // (8, 4) yields that text and then " 4".
        assertEquals(message(R.string.CmdError_Unknown) + 4, errorMessage.invoke(task, 8, 4));
        assertTrue(((String) errorMessage.invoke(task, 8, 4)).endsWith(" 4"));
        // Command 35 has no message for code 2 either, so it falls back to the unknown text as
        // well.
        assertEquals(message(R.string.CmdError_Unknown) + 2, errorMessage.invoke(task, 35, 2));
    }

    /** Feeds the car screen one reply, as a finished task would. */
    static void reply(MainFragment car, String stats) throws Exception {
        // parseResponse is private and is reached by reflection. The JSON mimics an updates reply
        // with ts 5 and a single stats entry under car id 1001.
        Method parse = MainFragment.class.getDeclaredMethod("parseResponse", String.class, boolean.class);
        parse.setAccessible(true);
        parse.invoke(car, "{\"ts\":5,\"stats\":{\"1001\":" + stats + "}}", false);
    }

    /** The command that holding the button would send now, or null for none. */
    static Integer command(MainFragment car, String tag) throws Exception {
        // Clearing loadTask first means a non-null value afterwards was built by this press, not
        // left over from an earlier one.
        car.loadTask = null;
        MainFragment.runCommand(car, tag);
        ApiTask task = car.loadTask;
        if (task == null) return null;
        car.loadTask = task.detach();
        // The command number the task was built with is read from ApiTask's private field.
        Field command = ApiTask.class.getDeclaredField("command");
        command.setAccessible(true);
        return (Integer) command.get(task);
    }

    @Test
    public void stateBitsBalanceAndCommandChoice() throws Exception {
        // MainScreenTest.connected with ivan's login gives the main activity, and the car screen
        // is then found by its fragment tag CAR.
        MainActivity main = MainScreenTest.connected("ivan", "1111");
        MainFragment car = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("CAR");

        // bit_state_1 6 is 0x2 | 0x4. The alarm text shows and protection reads as off. Engine
        // offers stop (8), while Protection and Preheater offer switching on (1 and 21). The
        // currency EUR becomes a leading € sign.
        reply(car, "{\"bit_state_1\":6,\"balance\":{\"value\":\"12.50\",\"cur\":\"EUR\"}}");
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtAlarm).getVisibility());
        assertEquals(main.getString(R.string.without_protection), MainScreenTest.text(main, R.id.txtStateCentral));
        assertEquals("€12.50", MainScreenTest.text(main, R.id.txtSimBalance));
        assertEquals(Integer.valueOf(8), command(car, "Engine"));
        assertEquals(Integer.valueOf(1), command(car, "Protection"));
        assertEquals(Integer.valueOf(21), command(car, "Preheater"));
        assertEquals(Integer.valueOf(35), command(car, "Trunk"));

        // 0x20000011 sets 0x1, 0x10 and 0x20000000 but not 0x4, yet Engine still expects stop (8).
        // Protection is now on, so Protection offers 2 and Preheater offers 22. KZT gets no symbol
        // and is appended after the value.
        reply(car, "{\"bit_state_1\":" + (0x20000000 | 0x10 | 0x1) + ",\"balance\":{\"value\":\"12.50\",\"cur\":\"KZT\"}}");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txtAlarm).getVisibility());
        assertEquals(main.getString(R.string.under_protection), MainScreenTest.text(main, R.id.txtStateCentral));
        assertEquals("12.50KZT", MainScreenTest.text(main, R.id.txtSimBalance));
        assertEquals(Integer.valueOf(8), command(car, "Engine"));
        assertEquals(Integer.valueOf(2), command(car, "Protection"));
        assertEquals(Integer.valueOf(22), command(car, "Preheater"));

        // With every bit clear, Engine offers start (4), and a balance without cur shows only the
        // bare value.
        reply(car, "{\"bit_state_1\":0,\"balance\":{\"value\":\"12.50\"}}");
        assertEquals("12.50", MainScreenTest.text(main, R.id.txtSimBalance));
        assertEquals(Integer.valueOf(4), command(car, "Engine"));

        // A reply with neither bit_state_1 nor balance hides the balance and empties the state
        // text. It leaves no command for Engine, Protection or Preheater, while Trunk still sends
        // 35, as it did with value 6.
        reply(car, "{\"online\":1}");
        assertEquals(View.GONE, main.findViewById(R.id.txtSimBalance).getVisibility());
        assertEquals("", MainScreenTest.text(main, R.id.txtStateCentral));
        assertNull(command(car, "Engine"));
        assertNull(command(car, "Protection"));
        assertNull(command(car, "Preheater"));
        assertEquals(Integer.valueOf(35), command(car, "Trunk"));
    }
}
