/*
 * Lets a signed-in user change their password. The three fields are checked on the UI thread, and
 * the values are then posted as JSON with the stored access token through ApiClient on a single
 * background thread. On success the saved session keys are removed, logged_in is set to false, and
 * the user is sent to MainActivity with the task cleared, so they must sign in again. On failure
 * the button is re-enabled and the error is shown. The executor is shut down in onDestroy.
 */
package com.teltavio.cellfinder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText currentPassword, newPassword, confirmPassword;
    private Button submitButton;
    private TextView status;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * visible[i] records whether field i currently shows plain text. Every entry starts false, and
     * the index order matches the ids and inputs arrays below.
     */
    private boolean[] visible = new boolean[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        currentPassword = findViewById(R.id.currentPassword);
        newPassword = findViewById(R.id.newPassword);
        confirmPassword = findViewById(R.id.confirmPassword);
        submitButton = findViewById(R.id.changePasswordButton);
        status = findViewById(R.id.changePasswordStatus);

        // Each toggle shows or hides its password field, keeping the cursor position.
        int[] ids = {R.id.toggleCurrent, R.id.toggleNew, R.id.toggleConfirm};
        EditText[] inputs = {currentPassword, newPassword, confirmPassword};
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            findViewById(ids[i]).setOnClickListener(v -> {
                // The cursor position is saved before the transformation is swapped.
                // getSelectionStart returns -1 when there is no selection, and the check below
                // skips that case.
                int pos = inputs[index].getSelectionStart();
                // A visible field goes back to masked, and a masked field becomes plain text. The
                // flag is then flipped to match.
                inputs[index].setTransformationMethod(visible[index]
                        ? PasswordTransformationMethod.getInstance()
                        : HideReturnsTransformationMethod.getInstance());
                visible[index] = !visible[index];
                // The saved position is clamped to the text length before it is restored.
                if (pos >= 0) inputs[index].setSelection(Math.min(pos, inputs[index].length()));
            });
        }
        submitButton.setOnClickListener(v -> submit());
    }

    private void submit() {
        String current = currentPassword.getText().toString();
        String next = newPassword.getText().toString();
        String confirm = confirmPassword.getText().toString();
        // The checks run in order and stop at the first failure: any empty field, then a new
        // password shorter than 8 characters (a new password of "abc12345" is exactly 8 and
        // passes), then a mismatch.
        if (current.isEmpty() || next.isEmpty() || confirm.isEmpty()) {
            status.setText("সবগুলো ঘর পূরণ করুন।");
            return;
        }
        if (next.length() < 8) {
            status.setText("নতুন Password কমপক্ষে ৮ অক্ষরের হতে হবে।");
            return;
        }
        if (!next.equals(confirm)) {
            // A mismatch is reported as an error on the confirm field rather than in the status
            // text.
            confirmPassword.setError("নতুন Password মিলছে না।");
            return;
        }
        // The button stays disabled during the request so repeated taps cannot queue more posts.
        // It is re-enabled only on the failure path.
        submitButton.setEnabled(false);
        status.setText("Password পরিবর্তন হচ্ছে...");
        SharedPreferences prefs = getSharedPreferences("cell_finder", MODE_PRIVATE);
        // A missing token defaults to the empty string and is sent as is.
        String token = prefs.getString("access_token", "");
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("current_password", current);
                body.put("new_password", next);
                body.put("confirm_password", confirm);
                // Any exception from building the body or from the post goes to the catch block.
                // The server's "message" is shown when present, with a local text as fallback.
                JSONObject response = ApiClient.post("change_password.php", body, token);
                runOnUiThread(() -> {
                    // These are the same keys that HomeActivity.clearLocalSession clears.
                    prefs.edit()
                            .remove("access_token")
                            .remove("license_expires_at")
                            .remove("device_approval_expires_at")
                            .putBoolean("logged_in", false)
                            .apply();
                    Toast.makeText(this, response.optString("message", "Password পরিবর্তন হয়েছে।"), Toast.LENGTH_LONG).show();
                    Intent login = new Intent(this, MainActivity.class);
                    // The flags clear the back stack, so Back cannot return to the signed-in
                    // screens.
                    login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(login);
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    submitButton.setEnabled(true);
                    // A fixed text is used when the exception has no message.
                    status.setText(e.getMessage() == null ? "Password পরিবর্তন ব্যর্থ হয়েছে।" : e.getMessage());
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but does not interrupt a request already running.
        executor.shutdown();
    }
}
