/*
 * Runs a device-bound login screen. On login, a worker thread fetches or creates an RSA signing
 * key in the Android Keystore and a stored device UID, then posts the credentials, the UID and the
 * PEM public key to the enroll endpoint. The reply picks the path. A new or pending device gets a
 * wait message. An approved device goes through challenge and verify: the challenge bytes are
 * signed, the returned access token and expiry strings are saved, and HomeActivity opens. License
 * or approval expiry codes turn the registration link into a renewal link, and all screen updates
 * go back through runOnUiThread.
 */
package com.teltavio.cellfinder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.teltavio.cellfinder.ApiClient.ApiResult;

import static com.teltavio.cellfinder.ApiClient.post;

public class MainActivity extends AppCompatActivity {
    /**
     * Preferences file used by the device UID helpers, the token storage after verify, and the
     * cleanup in onCreate.
     */
    private static final String PREFS = "cell_finder";
    /**
     * Single alias for the signing key; getOrCreateDeviceKey reuses, deletes or regenerates the
     * entry under this one name.
     */
    private static final String KEY_ALIAS = "CellFinderDeviceKey";
    private static final String GUIDE_URL = "https://portal.tower-service.example/user-guide/%E0%A6%AE%E0%A6%A1%E0%A6%BF%E0%A6%89%E0%A6%B2.pdf";

    /**
     * One worker thread, so login attempts run one at a time in the order submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView statusText;
    private TextView registrationLink;
    private TextView passwordToggle;
    /**
     * Records which transformation is active; togglePasswordVisibility flips it after swapping the
     * transformation.
     */
    private boolean passwordVisible = false;
    /**
     * Not final because showRenewalPrompt replaces it with the renewal page after an expiry code.
     */
    private String registrationUrl = "https://portal.tower-service.example/register.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        usernameInput = findViewById(R.id.usernameInput);
        passwordInput = findViewById(R.id.passwordInput);
        loginButton = findViewById(R.id.loginButton);
        statusText = findViewById(R.id.statusText);
        passwordToggle = findViewById(R.id.passwordToggle);
        passwordToggle.setOnClickListener(v -> togglePasswordVisibility());
        findViewById(R.id.whatsAppLink).setOnClickListener(v -> {
            String number = "8800000000000";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number));
            startActivity(intent);
        });
        findViewById(R.id.userGuideLink).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GUIDE_URL));
            startActivity(intent);
        });
        registrationLink = findViewById(R.id.registrationLink);
        // The lambda reads registrationUrl at click time, so a later change by showRenewalPrompt
        // takes effect without re-registering the listener.
        registrationLink.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(registrationUrl));
            startActivity(browserIntent);
        });
        loginButton.setOnClickListener(v -> startLogin());

        // Removes any locally stored credentials and PIN data.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .remove("saved_username").remove("saved_password_enc").remove("app_pin_hash").remove("app_pin_salt").apply();
    }

    private void togglePasswordVisibility() {
        // Changing the transformation method can reset the selection, so the cursor is saved first
        // and restored afterwards.
        int cursor = passwordInput.getSelectionStart();
        if (passwordVisible) {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordToggle.setText("Password দেখুন");
        } else {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordToggle.setText("Password লুকান");
        }
        passwordVisible = !passwordVisible;
        // getSelectionStart gives -1 when there is no selection, hence the guard; the clamp keeps
        // the restored position within the text length.
        if (cursor >= 0) passwordInput.setSelection(Math.min(cursor, passwordInput.length()));
    }

    private void startLogin() {
        // Only the username is trimmed; leading or trailing spaces in the password are sent as
        // typed.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (username.isEmpty() || password.isEmpty()) { statusText.setText("মোবাইল নম্বর ও Password দিন।"); return; }
        // Re-enabled by showStatus, showRenewalPrompt or the success branch; every exit of the
        // worker, including exceptions caught below, reaches one of these.
        loginButton.setEnabled(false);
        statusText.setText("নিরাপদ সংযোগ তৈরি হচ্ছে...");
        executor.execute(() -> {
            try {
                // The key is obtained before the UID because getOrCreateDeviceKey may rotate the
                // stored UID when it replaces a key, and the enrollment must carry the new one.
                KeyPair keyPair = getOrCreateDeviceKey();
                String deviceUid = getDeviceUid();
                String publicKey = publicKeyToPem(keyPair);
                JSONObject enrollment = new JSONObject();
                enrollment.put("username", username);
                enrollment.put("password", password);
                enrollment.put("device_uid", deviceUid);
                enrollment.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
                enrollment.put("public_key", publicKey);

                ApiResult result = post("enroll.php", enrollment);
                JSONObject response = result.json;

                // The expiry check runs before any status-code check, so an expiry code wins
                // whatever HTTP code came with it.
                if (isRenewalRequired(result)) {
                    showRenewalPrompt(response.optString("message", "লাইসেন্সের মেয়াদ শেষ হয়েছে। Renewal Payment জমা দিন।"));
                    return;
                }

                if (result.code == 201) {
                    // New device registered; it waits for approval before it can log in.
                    showStatus(response.optString("message", "আপনার ডিভাইস নিবন্ধিত হয়েছে। Super Admin অনুমোদনের অপেক্ষায় থাকুন।"));
                    return;
                }

                // A missing "status" defaults to an empty string and falls through to the
                // not-approved message, as does any value other than pending or approved.
                if (result.code == 409) {
                    String deviceStatus = response.optString("status", "");
                    if ("pending".equals(deviceStatus)) {
                        showStatus("আপনার ডিভাইস Pending অবস্থায় আছে।\nSuper Admin-এর অনুমোদনের অপেক্ষায় থাকুন।");
                        return;
                    }
                    if ("approved".equals(deviceStatus)) {
                        authenticateApprovedDevice(deviceUid, keyPair);
                        return;
                    }
                    showStatus("এই ডিভাইসটি অনুমোদিত নয়।");
                    return;
                }

                showStatus(response.optString("message", "Login ব্যর্থ হয়েছে।"));
            } catch (Exception e) {
                showStatus("সংযোগ সমস্যা: " + e.getMessage());
            }
        });
    }

    /**
     * Runs on the executor thread; a missing challenge_id, challenge or access_token field throws
     * here and is reported by the catch in startLogin.
     */
    private void authenticateApprovedDevice(String deviceUid, KeyPair keyPair) throws Exception {
        JSONObject challengeRequest = new JSONObject();
        challengeRequest.put("device_uid", deviceUid);

        ApiResult challengeResult = post("challenge.php", challengeRequest);
        // Any non-200 challenge reply ends the attempt, with the renewal prompt only for the two
        // expiry codes.
        if (challengeResult.code != 200) {
            if (isRenewalRequired(challengeResult)) {
                showRenewalPrompt(challengeResult.json.optString("message", "লাইসেন্সের মেয়াদ শেষ হয়েছে। Renewal Payment জমা দিন।"));
            } else {
                showStatus(challengeResult.json.optString("message", "Device verification ব্যর্থ।"));
            }
            return;
        }

        JSONObject challengeResponse = challengeResult.json;
        int challengeId = challengeResponse.getInt("challenge_id");
        byte[] challengeBytes = Base64.decode(challengeResponse.getString("challenge"), Base64.DEFAULT);

        // SHA256withRSA matches the digest and PKCS#1 padding fixed in the key spec; the keystore
        // key can only sign with the parameters it was generated for.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(challengeBytes);
        // NO_WRAP keeps the signature on one line with no embedded newlines inside the JSON value.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        JSONObject verifyRequest = new JSONObject();
        verifyRequest.put("device_uid", deviceUid);
        // The challenge id goes back with the signature, so the verify call names the challenge
        // that was signed.
        verifyRequest.put("challenge_id", challengeId);
        verifyRequest.put("signature", signature);

        ApiResult verifyResult = post("verify.php", verifyRequest);
        if (verifyResult.code == 200) {
            String token = verifyResult.json.getString("access_token");
            SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Expiry values are stored as received strings, or as empty strings when the reply
            // omits them.
            String licenseExpiry = verifyResult.json.optString("license_expires_at", "");
            String deviceApprovalExpiry = verifyResult.json.optString("device_approval_expires_at", "");
            preferences.edit()
                    .putString("access_token", token)
                    .putString("license_expires_at", licenseExpiry)
                    .putString("device_approval_expires_at", deviceApprovalExpiry)
                    .putBoolean("logged_in", true)
                    .apply();
            runOnUiThread(() -> {
                loginButton.setEnabled(true);
                openHome();
            });
        } else if (isRenewalRequired(verifyResult)) {
            showRenewalPrompt(verifyResult.json.optString("message", "লাইসেন্সের মেয়াদ শেষ হয়েছে। Renewal Payment জমা দিন।"));
        } else {
            showStatus(verifyResult.json.optString("message", "Device verification ব্যর্থ।"));
        }
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // finish removes the login screen from the back stack, so Back from home does not return
        // here.
        startActivity(intent); finish();
    }

    private boolean isRenewalRequired(ApiResult result) {
        // A reply without a "code" field yields an empty string, which matches neither expiry
        // code.
        String code = result.json.optString("code", "");
        return "LICENSE_EXPIRED".equals(code) || "DEVICE_APPROVAL_EXPIRED".equals(code);
    }

    private void showRenewalPrompt(String message) {
        runOnUiThread(() -> {
            statusText.setText(message);
            registrationLink.setText("লাইসেন্স Renewal / Payment জমা দিন");
            // The swapped URL lasts for the life of this activity instance.
            registrationUrl = "https://portal.tower-service.example/renew.php";
            registrationLink.setVisibility(View.VISIBLE);
            loginButton.setEnabled(true);
        });
    }

    private String getDeviceUid() {
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        String uid = preferences.getString("device_uid", null);
        // A UID is generated only on first use and persisted; later calls return the same value
        // until rotateDeviceUid overwrites it.
        if (uid == null) { uid = UUID.randomUUID().toString(); preferences.edit().putString("device_uid", uid).apply(); }
        return uid;
    }

    private KeyPair getOrCreateDeviceKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, with a null parameter, before its entries can be
        // queried.
        keyStore.load(null);

        boolean publicKeyChanged = false;
        if (keyStore.containsAlias(KEY_ALIAS)) {
            try {
                Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
                Key privateKey = keyStore.getKey(KEY_ALIAS, null);

                // An entry is reused only if it has a certificate with an RSA public key and a
                // real PrivateKey; anything else, or an exception while reading it, marks the key
                // as replaced.
                if (certificate != null
                        && certificate.getPublicKey() != null
                        && privateKey instanceof PrivateKey
                        && "RSA".equalsIgnoreCase(certificate.getPublicKey().getAlgorithm())) {
                    return new KeyPair(certificate.getPublicKey(), (PrivateKey) privateKey);
                }
                publicKeyChanged = true;
            } catch (Exception reusableKeyFailure) {
                publicKeyChanged = true;
            }

            // The old entry is removed before generating under the same alias; if removal fails
            // the attempt aborts with a GeneralSecurityException.
            try { keyStore.deleteEntry(KEY_ALIAS); } catch (Exception deleteError) {
                throw new GeneralSecurityException("পুরোনো Device Key সরানো যায়নি। ফোনের Android Keystore পরীক্ষা করুন।", deleteError);
            }
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        // Sign-only RSA-2048 with SHA-256 and PKCS#1 padding; no user authentication is required,
        // so signing needs no unlock prompt.
        AlgorithmParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN
        )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setUserAuthenticationRequired(false)
                .build();

        try {
            generator.initialize(spec);
            KeyPair newKeyPair = generator.generateKeyPair();

            // A replaced key pair is enrolled under a fresh device_uid.
            if (publicKeyChanged) {
                rotateDeviceUid();
            }

            return newKeyPair;
        } catch (Exception e) {
            // On a generation failure any partial entry is deleted so the next attempt starts
            // clean; cleanup errors are attached to the original as suppressed exceptions.
            try {
                keyStore.load(null);
                if (keyStore.containsAlias(KEY_ALIAS)) {
                    keyStore.deleteEntry(KEY_ALIAS);
                }
            } catch (Exception cleanupError) {
                e.addSuppressed(cleanupError);
            }

            throw new GeneralSecurityException(
                    "এই ফোনের Android Keystore-এ RSA-2048 key তৈরি করা যায়নি। ফোনের নিরাপত্তা ব্যবস্থা/Android Keystore পরীক্ষা করে আবার চেষ্টা করুন।",
                    e
            );
        }
    }

    /**
     * Overwrites the stored UID with a random UUID, so the next getDeviceUid call returns the new
     * one.
     */
    private void rotateDeviceUid() {
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        preferences.edit()
                .putString("device_uid", UUID.randomUUID().toString())
                .apply();
    }

    private String publicKeyToPem(KeyPair pair) {
        // getEncoded gives the DER public key, written as a single unwrapped Base64 line between
        // PEM markers.
        String encoded = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        return "-----BEGIN PUBLIC KEY-----\n" + encoded + "\n-----END PUBLIC KEY-----";
    }

    /**
     * Posts to the UI thread because callers run on the executor, and re-enables the button for a
     * retry.
     */
    private void showStatus(String message) { runOnUiThread(() -> { statusText.setText(message); loginButton.setEnabled(true); }); }
    /**
     * shutdown accepts no new tasks but lets a running login finish.
     */
    @Override protected void onDestroy() { executor.shutdown(); super.onDestroy(); }
}
