/*
 * Checks the settings screen's save button and the PIN lock that WholeApp applies when a screen
 * comes back after a pause. reloaded drops the preferences singleton so that each read comes from
 * storage, which is how the first test proves what save wrote. The PIN test depends on timing. It
 * pauses one SettingsActivity controller, sleeps across the five-second limit and watches which
 * activity the resume starts. It then drives PinCode through a wrong code, the right code, back
 * and logout.
 */
package ru.melritra.pandect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPinTest extends Host {

    /** Reads the preferences back from storage, as the next start of the app would. */
    static AppPreferences reloaded() throws Exception {
        // Setting the private static instance to null makes the next getInstance build a fresh
        // object, so values held only in memory cannot pass the checks.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AppPreferences.getInstance();
    }

    @Test
    public void saveStoresTheSettingsAndAnEmptyPinTurnsThePinOff() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        CompoundButton pin = (CompoundButton) settings.findViewById(R.id.swPinFlag);
        // The PIN switch, code 1234, auto logon and keep-screen-on are all set before a single
        // save.
        pin.setChecked(true);
        ((EditText) settings.findViewById(R.id.edPinCode)).setText("1234");
        ((CompoundButton) settings.findViewById(R.id.swAutoLogon)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.swLockScreen)).setChecked(true);
        settings.findViewById(R.id.btnSave).performClick();

        assertEquals(settings.getString(R.string.SaveComplete), toast());
        // The keep-screen-on switch takes effect on the window at once, not only in storage.
        assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AppPreferences saved = reloaded();
        assertTrue(saved.isPinFlag() && saved.hasPinCode() && saved.isAutoFlag() && saved.isScreenFlag());
        assertEquals("1234", saved.getPinCode());

        ((EditText) settings.findViewById(R.id.edPinCode)).setText("");
        // Saving with an empty code switches the PIN off, both on screen and in storage, rather
        // than keeping a PIN flag with no code.
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(!pin.isChecked());
        assertTrue(!reloaded().isPinFlag());
    }

    /** The text as typed so far, then the key event that the PIN screen checks it on. */
    static void type(EditText edit, int keyCode) {
        // Only a key-up is sent, with no key-down. The text is put in beforehand with setText, and
        // this event is what makes PinCode check it.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void pinIsAskedAfterFiveSecondsAndLetsBackIn() throws Exception {
        // A two-digit PIN is saved and switched on before the guarded screen is built.
        AppPreferences.getInstance().setPinFlag(true).setPinCode("12").savePreferences();
        ActivityController<SettingsActivity> guarded = Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity settings = guarded.get();
        // A pause followed at once by a resume stays well within five seconds, so no PIN screen is
        // started.
        guarded.pause().resume();
        assertNull(shadowOf(settings).getNextStartedActivity());

        guarded.pause();
        // A screen opened while the guarded one is paused does not itself need the PIN.
        assertTrue(!WholeApp.getInstance().shouldRequirePin(open(EventsActivity.class, new Intent())));
        // Paused late in a second: 4.5 s later is still short of the five.
        while (System.nanoTime() % 1000000000L < 500000000L || System.nanoTime() % 1000000000L > 700000000L) Thread.sleep(10);
        guarded.pause();
        // 4.5 s after the pause the paused screen still does not require the PIN.
        Thread.sleep(4500);
        assertTrue(!WholeApp.getInstance().shouldRequirePin(settings));
        // Another 0.6 s makes 5.1 s, past the five, so resuming now starts PinCode. The three PIN
        // screens below reuse that intent.
        Thread.sleep(600);
        guarded.resume();
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(PinCode.class.getName(), ask.getComponent().getClassName());

        PinCode pinCode = open(PinCode.class, ask);
        EditText edit = (EditText) pinCode.findViewById(R.id.edPinCode);
        // The wrong code 13 keeps the screen open; the right code 12 finishes it with RESULT_OK.
        edit.setText("13");
        type(edit, KeyEvent.KEYCODE_3);
        assertTrue(!pinCode.isFinishing());
        edit.setText("12");
        type(edit, KeyEvent.KEYCODE_2);
        assertTrue(pinCode.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pinCode).getResultCode());

        PinCode back = open(PinCode.class, ask);
        // Back on the PIN screen does not return to the guarded screen; it starts Authorization
        // with FINISH_ALL set.
        back.onBackPressed();
        Intent login = shadowOf(back).getNextStartedActivity();
        assertEquals(Authorization.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("FINISH_ALL", false));

        // A token is stored first so that the logout click can be seen to clear it.
        AppPreferences.getInstance().setAuthToken("token");
        PinCode logout = open(PinCode.class, ask);
        logout.findViewById(R.id.imgLogout).performClick();
        assertEquals("", AppPreferences.getInstance().getAuthToken());
        assertTrue(shadowOf(logout).getNextStartedActivity().getBooleanExtra("CLEAR_EDITS", false));

        // Back at the login screen, a screen opened from it later is not asked for the PIN.
        guarded.pause();
        // With the login screen opened after the pause, 5.1 s later the guarded screen no longer
        // asks for the PIN.
        open(Authorization.class, new Intent());
        Thread.sleep(5100);
        assertTrue(!WholeApp.getInstance().shouldRequirePin(settings));
    }
}
