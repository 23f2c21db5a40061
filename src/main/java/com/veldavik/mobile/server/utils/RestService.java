package com.veldavik.mobile.server.utils;

import com.veldavik.mobile.crypto.EncryptionUtil;
import com.veldavik.mobile.utils.AppData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One blocking form POST to the app's server. The parker's session key goes along as
 * "ppsessiondata"; execute() sends the parameters encoded into one field whose name comes from the
 * operator settings, executeUnencrypted() sends them as plain fields. Run it off the main thread.
 */
public class RestService {
    /**
     * Applies to connecting and to reading separately, so a request can take up to about 60
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final String url;
    private final boolean showApiError;
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Empty until a request has run.
     */
    private String response = "";

    public RestService(String fullUrl) {
        this(fullUrl, "", true);
    }

    public RestService(String api, String path, boolean showApiError) {
        this.url = api + path;
        this.showApiError = showApiError;
    }

    /**
     * A null value is sent as an empty string.
     */
    public void addParam(String key, String value) {
        // Keeps null out of URLEncoder. A repeated key replaces the value but keeps its first
        // position.
        params.put(key, value == null ? "" : value);
    }

    public void addParams(HashMap<String, String> newParams) {
        if (newParams == null) {
            return;
        }
        for (Map.Entry<String, String> param : newParams.entrySet()) {
            addParam(param.getKey(), param.getValue());
        }
    }

    public void execute() throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        // Without a stored field name the encoded parameters go under "ppparams".
        fields.put(AppData.getString("ENCRYPTED_PARAMETER_PARAM_NAME", "ppparams"),
                EncryptionUtil.encryptParams(formEncode(params)));
        post(fields);
    }

    public void executeUnencrypted() throws IOException {
        post(params);
    }

    /**
     * The body of the last answer; for an HTTP error code it is the error body.
     */
    public String getResponse() {
        return response;
    }

    private void post(Map<String, String> fields) throws IOException {
        Map<String, String> body = new LinkedHashMap<>();
        String sessionKey = AppData.getString("SESSION_KEY");
        // An empty stored key sends no session field at all, rather than an empty one.
        if (!sessionKey.isEmpty()) {
            body.put("ppsessiondata", sessionKey);
        }
        // The key of the device's verified phone number or email, which names the parker before
        // sign-in (PIN reset, PIN lock).
        String verifiedParker = AppData.getString("VERIFICATION_KEY");
        if (!verifiedParker.isEmpty()) {
            body.put("ppverifiedparker", verifiedParker);
        }
        // Added last, so a field with the name "ppsessiondata" or "ppverifiedparker" replaces the
        // value set above.
        body.putAll(fields);
        byte[] bytes = formEncode(body).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is counted in UTF-8 bytes, not characters, and must match what is
            // written.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up are read from the error stream. It can be null, which gives an
            // empty response.
            response = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }

    private static String formEncode(Map<String, String> fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded once, after all reads, so a UTF-8 character split across two buffers stays
            // intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
