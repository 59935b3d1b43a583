/*
 * Robolectric tests of the change-password screen. Each eye toggle should unmask only its own
 * field and keep the cursor. The local checks should stop a bad form before any request. A 200
 * from ApiServerStub should clear the stored session and reopen login, and a 401 should leave the
 * screen up with the server's message. Each test builds a fresh StandIns before the activity, and
 * tearDown stops its server.
 */
package com.teltavio.cellfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    private StandIns standIns;
    private ChangePasswordActivity activity;

    @Before
    public void setUp() throws Exception {
        // Created before setupActivity so that the API address property and the keystore provider
        // are already in place when the activity starts.
        standIns = new StandIns();
        activity = Robolectric.setupActivity(ChangePasswordActivity.class);
    }

    @After
    public void tearDown() {
        standIns.server.stop();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * Fills all three fields and clicks once. It returns the button so that a test can check
     * whether the click disabled it for a request.
     */
    private Button submit(String current, String next, String confirm) {
        field(R.id.currentPassword).setText(current);
        field(R.id.newPassword).setText(next);
        field(R.id.confirmPassword).setText(confirm);
        Button button = activity.findViewById(R.id.changePasswordButton);
        button.performClick();
        return button;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.changePasswordStatus)).getText().toString();
    }

    @Test
    public void eachToggleFlipsItsOwnField() {
        int[] toggles = {R.id.toggleCurrent, R.id.toggleNew, R.id.toggleConfirm};
        int[] fields = {R.id.currentPassword, R.id.newPassword, R.id.confirmPassword};
        for (int i = 0; i < toggles.length; i++) {
            EditText input = field(fields[i]);
            input.setText("password");
            // A cursor at 4 rather than at the end lets the check below tell a kept selection from
            // a reset one.
            input.setSelection(4);
            activity.findViewById(toggles[i]).performClick();
            assertTrue(input.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            assertEquals(4, input.getSelectionStart());
            // Every field other than the clicked one must still be masked.
            for (int other : fields) {
                if (other != fields[i]) assertFalse(field(other).getTransformationMethod() instanceof HideReturnsTransformationMethod);
            }
            activity.findViewById(toggles[i]).performClick();
            assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void checksRunInOrderAndSendNothing() {
        // The current password is empty while the new one is also too short and mismatched, yet
        // the fill-in-all-fields status is expected, so that check must run first.
        Button button = submit("", "short", "other");
        assertEquals("সবগুলো ঘর পূরণ করুন।", status());
        // With all fields filled, "short" (5 characters) fails the 8-character rule before the
        // match is looked at, so the confirm field has no error yet.
        submit("current", "short", "other");
        assertEquals("নতুন Password কমপক্ষে ৮ অক্ষরের হতে হবে।", status());
        assertNull(field(R.id.confirmPassword).getError());
        // Two different 9-character passwords pass the length rule and reach the match check,
        // whose message is expected on the confirm field rather than in the status line.
        submit("current", "password1", "password2");
        assertEquals("নতুন Password মিলছে না।", field(R.id.confirmPassword).getError().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void changeClearsTheSessionAndReturnsToLogin() throws Exception {
        // With a token, ApiServerStub answers change_password.php for these three fields with 200.
        // Without one, as in refusalShowsTheServersMessage, it answers 401.
        StandIns.storeSession("token");
        submit("current", "password1", "password1");
        StandIns.waitFor(activity::isFinishing);
        assertFalse(StandIns.prefs().contains("access_token"));
        assertFalse(StandIns.prefs().contains("license_expires_at"));
        assertFalse(StandIns.prefs().getBoolean("logged_in", true));
        assertEquals("Password বদলানো হয়েছে। নতুন Password দিয়ে Login করুন।", ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // Masking keeps only the CLEAR_TASK bit, so any other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void refusalShowsTheServersMessage() throws Exception {
        // No session is stored, so the request carries no token. The button is expected to stay
        // disabled until the stub's 401 has been handled.
        Button button = submit("current", "password1", "password1");
        assertFalse(button.isEnabled());
        StandIns.waitFor(button::isEnabled);
        assertEquals("Login প্রয়োজন।", status());
        assertFalse(activity.isFinishing());
    }
}
