/*
 * Robolectric tests of the home screen, each with its own StandIns and ApiServerStub. Without a
 * token the screen should go to login. It should show both expiry dates from preferences, and its
 * tiles should start SearchActivity with the "multiple" extra. Logout is tested three ways: it
 * tells the server and clears the session, keeps everything when the server can't be reached, or
 * clears locally when there is no token. Sessions are written with StandIns.storeSession before
 * home() creates the activity.
 */
package com.teltavio.cellfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        standIns.server.stop();
    }

    private HomeActivity home() {
        return Robolectric.setupActivity(HomeActivity.class);
    }

    /**
     * Each getNextStartedActivity call takes the intent off Robolectric's queue, so two clicks in
     * a row yield their two intents in order.
     */
    private Intent click(HomeActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertOpensLogin(HomeActivity activity) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSessionOpensLogin() {
        // logged_in set without access_token is still expected to count as no session.
        StandIns.prefs().edit().putBoolean("logged_in", true).apply();
        assertOpensLogin(home());
    }

    @Test
    public void showsBothExpiryDatesOrAsksForAServerCheck() {
        StandIns.storeSession("token");
        assertEquals("License মেয়াদ: 2027-01-31\nDevice Approval মেয়াদ: 2027-02-28",
                ((TextView) home().findViewById(R.id.licenseExpiry)).getText().toString());
        // Dropping only the device approval date is expected to replace the whole text with the
        // server-check line, not just the second line.
        StandIns.prefs().edit().remove("device_approval_expires_at").apply();
        assertEquals("License / Device মেয়াদ: সার্ভার যাচাই প্রয়োজন",
                ((TextView) home().findViewById(R.id.licenseExpiry)).getText().toString());
    }

    @Test
    public void tilesOpenTheSearchInEachMode() {
        StandIns.storeSession("token");
        HomeActivity activity = home();
        Intent single = click(activity, R.id.cellFinderTile);
        Intent multiple = click(activity, R.id.multipleCellTile);
        assertEquals(SearchActivity.class.getName(), single.getComponent().getClassName());
        assertFalse(single.getBooleanExtra("multiple", true));
        assertTrue(multiple.getBooleanExtra("multiple", false));
        // Each captured intent is replayed into a fresh SearchActivity to check the title it
        // yields.
        assertEquals("Cell Finder", Robolectric.buildActivity(SearchActivity.class, single).setup().get().getTitle().toString());
        assertEquals("Multiple Cell", Robolectric.buildActivity(SearchActivity.class, multiple).setup().get().getTitle().toString());
    }

    @Test
    public void latLongTileIsHidden() {
        StandIns.storeSession("token");
        // GONE rather than INVISIBLE, so the tile also takes no layout space.
        assertEquals(View.GONE, home().findViewById(R.id.latLongTile).getVisibility());
    }

    @Test
    public void changePasswordButtonOpensItsScreen() {
        StandIns.storeSession("token");
        assertEquals(ChangePasswordActivity.class.getName(),
                click(home(), R.id.changePasswordButton).getComponent().getClassName());
    }

    @Test
    public void logoutTellsTheServerThenClearsTheSession() throws Exception {
        StandIns.storeSession("token");
        HomeActivity activity = home();
        activity.findViewById(R.id.logoutButton).performClick();
        // waitFor keeps idling the main looper until the screen finishes, which is expected once
        // the stub's 200 for logout.php has been handled.
        StandIns.waitFor(activity::isFinishing);
        for (String key : new String[] {"access_token", "license_expires_at", "device_approval_expires_at"}) {
            assertFalse(key, StandIns.prefs().contains(key));
        }
        assertFalse(StandIns.prefs().getBoolean("logged_in", true));
        assertEquals("Logout সফল হয়েছে। History সংরক্ষিত হয়েছে।", ShadowToast.getTextOfLatestToast());
        assertOpensLogin(activity);
    }

    @Test
    public void logoutWithoutServerKeepsTheSessionAndTheButton() throws Exception {
        // stopServer leaves the app pointed at a port where nothing listens, so the logout request
        // cannot connect.
        standIns.stopServer();
        StandIns.storeSession("token");
        HomeActivity activity = home();
        Button logout = activity.findViewById(R.id.logoutButton);
        logout.performClick();
        StandIns.waitFor(logout::isEnabled);
        // The button is expected back with its label and enabled, with the token still stored, so
        // the user can try again.
        assertEquals("Logout", logout.getText().toString());
        assertEquals("token", StandIns.prefs().getString("access_token", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("সার্ভারে Logout রেকর্ড হয়নি।"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutWithoutTokenStaysLocal() {
        StandIns.storeSession("token");
        HomeActivity activity = home();
        // The token is removed after the screen is up. The screen has opened, but logout has no
        // token to send, and the test expects it to finish within the click, without waitFor.
        StandIns.prefs().edit().remove("access_token").apply();
        activity.findViewById(R.id.logoutButton).performClick();
        assertFalse(StandIns.prefs().getBoolean("logged_in", true));
        assertEquals("Logout সম্পন্ন হয়েছে।", ShadowToast.getTextOfLatestToast());
        assertOpensLogin(activity);
    }
}
