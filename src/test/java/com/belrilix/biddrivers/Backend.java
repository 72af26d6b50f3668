package com.belrilix.biddrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belrilix.biddrivers.listener.UserListener;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Test helper: waits for the app's callbacks on the paused main looper, makes users through the
 * app's own sign-up, and reads the running backend (REST with the master key, recorded mails and
 * pushes). The backend's address comes from the app's settings.
 */
public final class Backend {

    public static final String MASTER_KEY = "biddrivers-master";
    public static final String PASSWORD = "secret12";

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Waits for a toast and returns its text. */
    public static String waitForToast() throws Exception {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public static String newEmail(String who) {
        return who + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Signs a new user of the type up through UserModel.Register; the user stays signed in. */
    public static ParseUser signUp(String email, int type) throws Exception {
        UserModel model = new UserModel();
        model.username = email;
        model.email = email;
        model.password = PASSWORD;
        model.fullName = "Test " + type;
        model.phoneNumber = "5550100";
        model.type = type;
        final String[] error = {"pending"};
        UserModel.Register(model, new UserListener() {
            @Override
            public void done(ParseUser user, String e) {
                error[0] = e;
            }
        });
        waitFor(() -> !"pending".equals(error[0]));
        assertEquals(null, error[0]);
        return ParseUser.getCurrentUser();
    }

    /** The next activity the app started, asserted to be of the class, created and resumed. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A REST call with the master key; path is relative to the server URL (e.g. "classes/Review"). */
    public static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", RuntimeEnvironment.getApplication().getString(R.string.parse_app_id));
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }

    /** A user row as the server holds it. */
    public static JSONObject user(String objectId) throws Exception {
        return rest("GET", "users/" + objectId, null);
    }

    /** Lines the backend recorded in mails.jsonl or pushes.jsonl that contain the text. */
    public static List<JSONObject> recorded(String file, String text) throws Exception {
        String dir = System.getenv("BACKEND_RUN_DIR");
        File f = new File(dir != null ? dir : "target/backend", file);
        List<JSONObject> lines = new ArrayList<>();
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.contains(text)) {
                    lines.add(new JSONObject(line));
                }
            }
        }
        return lines;
    }
}
