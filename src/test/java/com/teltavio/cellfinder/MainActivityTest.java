/*
 * Robolectric tests of the login screen, run against ApiServerStub and AndroidKeyStoreStub.
 * Starting the screen should wipe saved credentials and PIN data, and an empty password should be
 * refused locally. The show/hide toggle should keep the cursor, and the links should open their
 * pages. Login should enroll the device with an RSA public key. An expired licence should turn the
 * registration link into renewal, and connection or non-JSON failures should show as a connection
 * problem. login() drives the form and waits until the button is enabled again, then returns the
 * status text.
 */
package com.teltavio.cellfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandIns standIns;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        // These keys are seeded before setupActivity so that the first test can check that the
        // screen's start removed them.
        StandIns.prefs().edit().putString("saved_username", "u").putString("saved_password_enc", "p")
                .putString("app_pin_hash", "h").putString("app_pin_salt", "s").apply();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        standIns.server.stop();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private String login() throws InterruptedException {
        ((EditText) view(R.id.usernameInput)).setText("01700000000");
        ((EditText) view(R.id.passwordInput)).setText("secret");
        Button loginButton = (Button) view(R.id.loginButton);
        loginButton.performClick();
        // Disabled right after the click, which shows that a request began. waitFor then idles the
        // looper until the answer re-enables the button.
        assertFalse(loginButton.isEnabled());
        StandIns.waitFor(loginButton::isEnabled);
        return view(R.id.statusText).getText().toString();
    }

    private Intent click(int id) {
        view(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheFormAndRemovesStoredCredentials() {
        assertTrue(view(R.id.usernameInput).isShown());
        assertTrue(view(R.id.passwordInput).isShown());
        assertTrue(view(R.id.loginButton).isShown());
        for (String key : new String[] {"saved_username", "saved_password_enc", "app_pin_hash", "app_pin_salt"}) {
            assertFalse(key, StandIns.prefs().contains(key));
        }
    }

    @Test
    public void emptyPasswordIsRefusedWithoutARequest() {
        ((EditText) view(R.id.usernameInput)).setText("01700000000");
        view(R.id.loginButton).performClick();
        assertEquals("মোবাইল নম্বর ও Password দিন।", view(R.id.statusText).getText().toString());
        assertTrue(view(R.id.loginButton).isEnabled());
        // The stub records only enrollments that pass its checks, so an empty list together with
        // the still enabled button shows that nothing was sent.
        assertTrue(standIns.server.enrollments.isEmpty());
    }

    @Test
    public void passwordToggleFlipsTheMaskAndKeepsTheCursor() {
        EditText password = (EditText) view(R.id.passwordInput);
        password.setText("secret");
        password.setSelection(3);
        view(R.id.passwordToggle).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals("Password লুকান", view(R.id.passwordToggle).getText().toString());
        assertEquals(3, password.getSelectionStart());
        view(R.id.passwordToggle).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Password দেখুন", view(R.id.passwordToggle).getText().toString());
        assertEquals(3, password.getSelectionStart());
    }

    @Test
    public void linksOpenTheirPages() {
        Intent whatsApp = click(R.id.whatsAppLink);
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertEquals("https://wa.me/8800000000000", whatsApp.getDataString());
        assertTrue(click(R.id.userGuideLink).getDataString().startsWith("https://portal.tower-service.example/user-guide/"));
        assertEquals("https://portal.tower-service.example/register.php", click(R.id.registrationLink).getDataString());
    }

    @Test
    public void loginEnrollsTheDeviceThenFindsItPending() throws Exception {
        // On the first login the stub stores the device and answers 201. On the second, the same
        // device_uid is already stored and it answers 409 with status pending. The expected text
        // is not the stub's 409 message, so the screen words that case itself.
        assertEquals("Device নিবন্ধিত হয়েছে। অনুমোদনের অপেক্ষায় থাকুন।", login());
        assertEquals("আপনার ডিভাইস Pending অবস্থায় আছে।\nSuper Admin-এর অনুমোদনের অপেক্ষায় থাকুন।", login());
        Map<String, String> first = standIns.server.enrollments.get(0);
        Map<String, String> second = standIns.server.enrollments.get(1);
        // The uid sent must be the one saved in preferences, and both logins must send the same
        // uid and key. The key pair is therefore made once and then read back from the keystore.
        assertEquals(StandIns.prefs().getString("device_uid", null), first.get("device_uid"));
        assertEquals(first.get("device_uid"), second.get("device_uid"));
        assertEquals(first.get("public_key"), second.get("public_key"));
        assertTrue(first.get("public_key").startsWith("-----BEGIN PUBLIC KEY-----\n"));
    }

    @Test
    public void expiredLicenseTurnsTheRegistrationLinkToRenewal() throws Exception {
        // From here on, the stub answers enrollments with 403 and code LICENSE_EXPIRED, and the
        // status is expected to equal its message.
        standIns.server.expireLicense();
        assertEquals("লাইসেন্সের মেয়াদ শেষ। Renewal Payment জমা দিন।", login());
        assertEquals("লাইসেন্স Renewal / Payment জমা দিন", view(R.id.registrationLink).getText().toString());
        assertEquals("https://portal.tower-service.example/renew.php", click(R.id.registrationLink).getDataString());
    }

    @Test
    public void noServerOrANonJsonAnswerIsAConnectionProblem() throws Exception {
        // Pointing at the server root sends requests outside the stub's only context, /api/v1/.
        // The JDK HttpServer then answers with its own non-JSON 404 page, and ApiClient's parse
        // error follows the connection-problem prefix. The next test's StandIns sets the property
        // again.
        System.setProperty("cellfinder.api_url", "http://127.0.0.1:" + standIns.server.port() + "/");
        assertTrue(login().startsWith("সংযোগ সমস্যা: API Response"));
        // Nothing listens on the new port, so only the prefix is checked; the connect error's own
        // text varies.
        standIns.stopServer();
        assertTrue(login().startsWith("সংযোগ সমস্যা: "));
    }
}
