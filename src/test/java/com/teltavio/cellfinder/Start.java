/*
 * Runs the app under Robolectric outside the tests. It asks the package manager for the launch
 * intent, builds and sets up that activity, then walks its content view depth first, printing each
 * visible text view's text or hint. With cellfinder.username set, it installs AndroidKeyStoreStub,
 * fills the login form and waits for the status text, as MainActivityTest.login does.
 */
package com.teltavio.cellfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;

/**
 * Starts the app under Robolectric, its host here: launches the manifest's launcher activity and
 * prints what its screen shows. Given -Dcellfinder.username and -Dcellfinder.password, it logs in
 * with them, against the server that -Dcellfinder.api_url names, and prints the answer. Run by
 * the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric answers from the app's manifest, so the activity built is whichever one it
        // marks as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));

        String username = System.getProperty("cellfinder.username");
        if (username == null) return;
        // Unlike StandIns, no provider is removed first, so if one named AndroidKeyStore is
        // already installed, this one is not added.
        Security.addProvider(new AndroidKeyStoreStub());
        ((EditText) activity.findViewById(R.id.usernameInput)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(System.getProperty("cellfinder.password", ""));
        Button loginButton = activity.findViewById(R.id.loginButton);
        loginButton.performClick();
        // Up to about 20 s, failing with "timed out" if the button never comes back.
        StandIns.waitFor(loginButton::isEnabled);
        System.out.println("== Login: " + ((TextView) activity.findViewById(R.id.statusText)).getText());
    }

    private static void print(View view) {
        // A hidden or gone group hides all its children, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            System.out.println("[" + view.getClass().getSimpleName() + "] " + (text.length() > 0 ? text.getText() : text.getHint()));
        }
    }
}
