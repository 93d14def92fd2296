/*
 * Drives the login screen through Robolectric against the API server that Host starts for each
 * test: launch, one-car and several-car accounts, a wrong password, and automatic logon from a
 * saved token.
 */
package ru.melritra.pandect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest extends Host {

    @Test
    public void launcherOpensTheLoginScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The app's launcher entry must be the login screen.
        assertEquals(Authorization.class.getName(), launch.getComponent().getClassName());
        Authorization auth = open(Authorization.class, launch);
        assertTrue(auth.findViewById(R.id.edLogin).isShown());
        assertTrue(auth.findViewById(R.id.btnLogin).isShown());
    }

    @Test
    public void oneCarOpensItInSingleDeviceMode() throws Exception {
        Authorization auth = submit("ivan", "1111");
        // With one car no list is shown; MainActivity is started straight from the logon result.
        Intent main = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1001", main.getStringExtra("DEVICE_ID"));
        assertEquals("Лада Веста", main.getStringExtra("DEVICE_NAME"));
        // The default false makes this pass only when ONE_DEVICE is really set to true.
        assertTrue(main.getBooleanExtra("ONE_DEVICE", false));
        assertTrue(!AppPreferences.getInstance().getAuthToken().isEmpty());
    }

    @Test
    public void severalCarsShowAListToPickFrom() throws Exception {
        Authorization auth = submit("anna", "2222");
        // Several cars start nothing until one is picked.
        assertNull(shadowOf(auth).getNextStartedActivity());
        ListView cars = auth.findViewById(R.id.lstCars);
        assertEquals(2, cars.getAdapter().getCount());
        // Item 0 is the first name after sorting.
        assertEquals("Тойота Камри", cars.getAdapter().getItem(0));
        shadowOf(cars).performItemClick(1);
        Intent main = shadowOf(auth).getNextStartedActivity();
        assertEquals("2002", main.getStringExtra("DEVICE_ID"));
        // Default true here, so the extra has to be explicitly false.
        assertTrue(!main.getBooleanExtra("ONE_DEVICE", true));
    }

    @Test
    public void wrongPasswordToastsAndKeepsTheForm() throws Exception {
        Authorization auth = submit("ivan", "9999");
        assertEquals(auth.getString(R.string.UserNotFoundError), toast());
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals("ivan", ((EditText) auth.findViewById(R.id.edLogin)).getText().toString());
        // A failed logon stores no token.
        assertEquals("", AppPreferences.getInstance().getAuthToken());
    }

    @Test
    public void autoLogonUsesTheSavedTokenUnlessComingBack() throws Exception {
        // Consumes the car screen this first login starts, so the later checks see only new
        // starts.
        shadowOf(submit("ivan", "1111")).getNextStartedActivity();
        AppPreferences.getInstance().setAutoFlag(true).savePreferences();

        Intent back = new Intent().putExtra("FINISH_ALL", true);
        Authorization returned = open(Authorization.class, back);
        // Gives a logon that should not happen time to start before the button is checked.
        Thread.sleep(300);
        await(() -> returned.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(returned).getNextStartedActivity());

        // A plain intent has neither extra, so the saved token logs on and opens the car again.
        Authorization auth = open(Authorization.class, new Intent());
        await(() -> shadowOf(auth).peekNextStartedActivity() != null);
        assertEquals("1001", shadowOf(auth).getNextStartedActivity().getStringExtra("DEVICE_ID"));
    }
}
