/*
 * Acts as the home screen and is shown only while a stored session exists. If logged_in is false
 * or the token is empty, it redirects to MainActivity and finishes. Otherwise it shows the stored
 * license and device-approval expiry, opens SearchActivity or ChangePasswordActivity from its
 * tiles, and handles logout. Logout posts to the server on a single background thread and clears
 * the local session only after that post succeeds. When no token is stored, the network call is
 * skipped.
 */
package com.teltavio.cellfinder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    private final ExecutorService logoutExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        SharedPreferences prefs = getSharedPreferences("cell_finder", MODE_PRIVATE);
        boolean loggedIn = prefs.getBoolean("logged_in", false);
        String token = prefs.getString("access_token", "");
        // Both conditions must hold to stay. The return stops the rest of setup after finish.
        if (!loggedIn || token.isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        TextView licenseExpiry = findViewById(R.id.licenseExpiry);
        String expiresAt = prefs.getString("license_expires_at", "");
        String approvalExpiresAt = prefs.getString("device_approval_expires_at", "");
        // The expiry text is shown only when both values are stored. If either is missing, a
        // single generic line is shown instead.
        if (!expiresAt.isEmpty() && !approvalExpiresAt.isEmpty()) {
            licenseExpiry.setText(
                    "License মেয়াদ: " + expiresAt
                            + "\nDevice Approval মেয়াদ: " + approvalExpiresAt
            );
        } else {
            licenseExpiry.setText("License / Device মেয়াদ: সার্ভার যাচাই প্রয়োজন");
        }

        findViewById(R.id.cellFinderTile).setOnClickListener(v -> {
            Intent intent = new Intent(this, SearchActivity.class);
            // The two tiles differ only in the boolean "multiple" extra passed to SearchActivity.
            intent.putExtra("multiple", false);
            startActivity(intent);
        });
        findViewById(R.id.multipleCellTile).setOnClickListener(v -> {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("multiple", true);
            startActivity(intent);
        });
        findViewById(R.id.latLongTile).setVisibility(android.view.View.GONE);
        findViewById(R.id.changePasswordButton)
                .setOnClickListener(v -> startActivity(new Intent(this, ChangePasswordActivity.class)));

        Button logoutButton = findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(v -> {
            logoutButton.setEnabled(false);
            logoutButton.setText("Logout হচ্ছে...");
            // The token is read again at click time instead of reusing the one from onCreate,
            // because the stored value may have changed since then.
            String currentToken = prefs.getString("access_token", "");
            if (currentToken.isEmpty()) {
                clearLocalSession(prefs);
                returnToLogin("Logout সম্পন্ন হয়েছে।");
                return;
            }
            logoutExecutor.execute(() -> {
                try {
                    ApiClient.post("logout.php", new JSONObject(), currentToken);
                    // The session is cleared only after the server call returns without an
                    // exception. If the call fails, the user stays signed in and can retry.
                    clearLocalSession(prefs);
                    runOnUiThread(() -> returnToLogin("Logout সফল হয়েছে। History সংরক্ষিত হয়েছে।"));
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        // The button's state and label are restored so logout can be tried again.
                        logoutButton.setEnabled(true);
                        logoutButton.setText("Logout");
                        Toast.makeText(
                                this,
                                "সার্ভারে Logout রেকর্ড হয়নি। Internet সংযোগ পরীক্ষা করে আবার চেষ্টা করুন।",
                                Toast.LENGTH_LONG
                        ).show();
                    });
                }
            });
        });
    }

    /**
     * Removes the token and both expiry keys and sets logged_in to false, which is what the check
     * in onCreate relies on.
     */
    private void clearLocalSession(SharedPreferences prefs) {
        prefs.edit()
                .remove("access_token")
                .remove("license_expires_at")
                .remove("device_approval_expires_at")
                .putBoolean("logged_in", false)
                .apply();
    }

    private void returnToLogin(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // No task-clearing flags are used here. Only this activity is finished.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new tasks. A logout request already in progress is not
        // interrupted.
        logoutExecutor.shutdown();
    }
}
