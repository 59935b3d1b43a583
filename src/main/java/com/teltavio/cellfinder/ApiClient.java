/*
 * Sends each request of the app to its API server as a JSON POST and turns the reply into a
 * JSONObject. Both post overloads go through request. It opens one HttpURLConnection per call,
 * writes the body, reads the whole reply as UTF-8 text, disconnects and only then parses. The
 * two-argument post returns the status for the caller to branch on. The token overload turns any
 * status outside 200 to 299 into an IOException. The base address is read afresh from the
 * cellfinder.api_url property on every call, so it can change between requests.
 */
package com.teltavio.cellfinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts a JSON object to an endpoint of the API server and reads the JSON object it answers.
 */
final class ApiClient {
    /**
     * Endpoint names are appended to this directly, so it, and any address set through
     * cellfinder.api_url, must end with a slash.
     */
    private static final String API_URL = "https://api.tower-service.example/api/v1/";

    /**
     * When request returns one of these, json always holds a parsed object. That holds for error
     * statuses too, whose body comes from the error stream.
     */
    static class ApiResult {
        int code;
        JSONObject json;
        ApiResult(int code, JSONObject json) { this.code = code; this.json = json; }
    }

    private ApiClient() { }

    /** Gives the HTTP code with the body, for a caller that tells the answers apart by it. */
    static ApiResult post(String endpoint, JSONObject data) throws Exception {
        // A 4xx or 5xx answer is returned, not thrown. Only a failed connection, or an empty or
        // non-object body, throws.
        return request(endpoint, data, null);
    }

    /**
     * Sends the token and returns the body of a 2xx answer. Any other answer throws, with the
     * server's message where it gives one.
     */
    static JSONObject post(String endpoint, JSONObject data, String token) throws Exception {
        ApiResult result = request(endpoint, data, token);
        if (result.code < 200 || result.code >= 300) {
            // Example: a 401 whose body has a message field yields that text, while a 500 whose
            // body has none yields "HTTP 500".
            throw new IOException(result.json.optString("message", "HTTP " + result.code));
        }
        return result.json;
    }

    /**
     * Returns the status with a parsed JSON object. An empty body, a non-object JSON value or
     * invalid JSON raises IOException instead, with at most 300 characters of the body quoted. A
     * token, where given, goes in the Authorization header.
     */
    private static ApiResult request(String endpoint, JSONObject data, String token) throws Exception {
        // The cellfinder.api_url system property, where set, points the app at another server.
        URL url = new URL(System.getProperty("cellfinder.api_url", API_URL) + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // The connection may take up to 15 s to open and up to 20 s for each read. A timeout
        // escapes as an exception once the finally block below has disconnected.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Without this, getOutputStream refuses to hand out a stream for the body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);

        int code;
        String responseText;

        try {
            // A refused connection already fails here, before any status exists.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
                output.flush();
            }

            code = connection.getResponseCode();
            // getInputStream throws for 400 and above, so error bodies are read from the error
            // stream. That stream can be null, which leaves the body empty and leads to the
            // empty-response exception.
            InputStream stream = code >= 200 && code < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();

            StringBuilder response = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)
                )) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line endings, so each line gets '\n' back. The final trim
                        // removes the trailing one.
                        response.append(line).append('\n');
                    }
                }
            }

            // A body of only whitespace also ends up empty and is reported by the check below.
            responseText = response.toString().trim();
        } finally {
            // The connection is closed before parsing. The body is already fully in memory by
            // then.
            connection.disconnect();
        }

        if (responseText.isEmpty()) {
            throw new IOException("API Response খালি। Endpoint: " + endpoint + ", HTTP: " + code);
        }

        try {
            // nextValue reads just the first JSON value, so an object followed by other text is
            // still accepted.
            Object parsed = new JSONTokener(responseText).nextValue();

            if (parsed instanceof JSONObject) {
                return new ApiResult(code, (JSONObject) parsed);
            }

            // Example: a 1000-character page is quoted as its first 300 characters plus "...",
            // while one of 300 characters or fewer is quoted whole.
            String preview = responseText.length() > 300
                    ? responseText.substring(0, 300) + "..."
                    : responseText;

            throw new IOException("API Response JSON Object নয়। Endpoint: " + endpoint + ", HTTP: " + code + ", Response: " + preview);
        } catch (JSONException e) {
            String preview = responseText.length() > 300
                    ? responseText.substring(0, 300) + "..."
                    : responseText;

            throw new IOException("API Response বৈধ JSON নয়। Endpoint: " + endpoint + ", HTTP: " + code + ", Response: " + preview, e);
        }
    }
}
