package com.belrilix.biddrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.BidModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.belrilix.biddrivers.util.LocationUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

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
        return register(model);
    }

    /** Registers the model through UserModel.Register and waits; the user stays signed in. */
    public static ParseUser register(UserModel model) throws Exception {
        call(l -> UserModel.Register(model, (user, e) -> l.done(e)));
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

    /**
     * Makes an admin (type 300) on the server with the master key, as only the server can; returns its objectId.
     * It gets a position (a random point), as login stores the last one and fails on none.
     */
    public static String admin(String email) throws Exception {
        JSONObject point = new JSONObject().put("__type", "GeoPoint")
                .put("latitude", Math.random() * 160 - 80).put("longitude", Math.random() * 360 - 180);
        JSONObject body = new JSONObject().put("username", email).put("email", email).put("password", PASSWORD)
                .put("fullName", "Test 300").put("type", UserModel.TYPE_ADMINISTRATOR).put("lonLat", point);
        return rest("POST", "users", body).getString("objectId");
    }

    /** Signs the user in through UserModel.Login, as the login screen does. */
    public static ParseUser login(String email) throws Exception {
        call(l -> UserModel.Login(email, PASSWORD, (user, e) -> l.done(e)));
        return ParseUser.getCurrentUser();
    }

    /** Starts a model call that reports to an ExceptionListener and waits until it has succeeded. */
    public static void call(Consumer<ExceptionListener> call) throws Exception {
        final String[] error = {"pending"};
        call.accept(e -> error[0] = e);
        waitFor(() -> !"pending".equals(error[0]));
        assertEquals(null, error[0]);
    }

    /** A random point, so that tests sharing the database stay far apart. */
    public static ParseGeoPoint anywhere() {
        return new ParseGeoPoint(Math.random() * 120 - 60, Math.random() * 340 - 170);
    }

    /** Puts the device at the point (as LocationService does); the app takes it as the user's position. */
    public static ParseGeoPoint at(ParseGeoPoint point) {
        Location location = new Location("test");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        LocationUtil.getInstance().mCurrentLocation = location;
        return point;
    }

    /** A truck owner signed up at the point, with a Stripe account id set by the master key (no Connect page here). */
    public static ParseUser truckOwner(String email, ParseGeoPoint point) throws Exception {
        at(point);
        ParseUser user = signUp(email, UserModel.TYPE_TRUCK_OWNER);
        rest("PUT", "users/" + user.getObjectId(), new JSONObject().put("accountId", "acct_" + user.getObjectId()));
        return user;
    }

    /** A request of the signed-in customer through TruckRequestModel.Create and PlaceModel.Create, a Place per stop. */
    public static ParseObject postRequest(String description, ParseGeoPoint... stops) throws Exception {
        TruckRequestModel model = new TruckRequestModel();
        model.description = description;
        model.condition = "Boxed";
        model.weight = "80 kg";
        model.whoLoad = "Driver";
        model.pickupNow = true;
        model.lonLat = stops[0];
        final ParseObject[] request = {null};
        call(l -> TruckRequestModel.Create(model, (obj, e) -> {
            request[0] = obj;
            l.done(e);
        }));
        ArrayList<PlaceModel> places = new ArrayList<>();
        for (int i = 0; i < stops.length; i++) {
            PlaceModel place = new PlaceModel();
            place.request = request[0];
            place.lonLat = stops[i];
            place.name = "Stop " + (i + 1);
            place.sort = i;
            places.add(place);
        }
        call(l -> PlaceModel.Create(places, l));
        return request[0];
    }

    /** The signed-in truck owner bids on the request as the bid screen does: a Bids row, then biddedUser. */
    public static void bid(ParseObject request, double price) throws Exception {
        BidModel bid = new BidModel();
        bid.request = request;
        bid.price = price;
        call(l -> BidModel.Create(bid, l));
        join(request, "biddedUser");
    }

    /** Adds the signed-in user to an array column of the request (biddedUser, rejectedUser). */
    public static void join(ParseObject request, String column) throws Exception {
        call(l -> request.fetchInBackground((obj, e) -> {
            List<ParseUser> users = new ArrayList<>(request.<ParseUser>getList(column));
            users.add(ParseUser.getCurrentUser());
            request.put(column, users);
            request.saveInBackground(e2 -> l.done(ParseErrorHandler.handle(e2)));
        }));
    }

    /** The request's bids as the customer's screens load them (owners included). */
    public static List<ParseObject> bids(ParseObject request) throws Exception {
        List<ParseObject> bids = new ArrayList<>();
        call(l -> BidModel.GetBidsList(request, (list, e) -> {
            bids.addAll(list);
            l.done(e);
        }));
        return bids;
    }

    /** Rows of the class that match the where clause (master key). */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        return rest("GET", "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    /** The pointer form of a row, for where clauses. */
    public static JSONObject pointer(ParseObject object) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", object.getClassName())
                .put("objectId", object.getObjectId());
    }

    /** Answers the image picker the screen opened with a PNG file and plays the cropper stand-in's result back. */
    public static void pickPhoto(Activity screen) throws Exception {
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File file = new File(screen.getCacheDir(), "picked.png");
        Files.write(file.toPath(), png(300, 200));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        CropImageActivity crop = next(CropImageActivity.class);
        shadowOf(screen).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** A PNG of the size, made on the JVM side. */
    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The first row the list's adapter makes whose TextView textId shows the text, or null. */
    public static View row(ListView list, int textId, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView view = row.findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The GoogleMap (maps stand-in) of the screen's map fragment R.id.map. */
    public static GoogleMap map(FragmentActivity screen) throws Exception {
        final GoogleMap[] map = {null};
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** A new truck owner at the point, approved (state 1, as the admin's ChangeUserInfo sets it) and signed in again. */
    public static ParseUser approvedTruckOwner(ParseGeoPoint point) throws Exception {
        String email = newEmail("trucker");
        rest("PUT", "users/" + truckOwner(email, point).getObjectId(), new JSONObject().put("state", UserModel.TYPE_USER_APPROVE));
        return login(email);
    }

    /** Opens the main screen (as after login) and taps the button of its home. */
    public static void tapHome(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(button).performClick();
    }

    /** Waits until the request list shows a row with the description, then taps it. */
    public static void tapRequest(ListView list, String description) throws Exception {
        waitFor(() -> row(list, R.id.txt_desc, description) != null);
        row(list, R.id.txt_desc, description).findViewById(R.id.layout_container).performClick();
    }

    /**
     * A truck owner signed up through UserModel.Register, as the two sign-up screens leave it: truck
     * attributes (trailer "None"), a 60x40 licence and a 40x60 insurance photo; stays signed in.
     */
    public static ParseUser truckerWithPapers(String email) throws Exception {
        UserModel model = new UserModel();
        model.username = email;
        model.email = email;
        model.password = PASSWORD;
        model.fullName = "Test 100";
        model.phoneNumber = "5550100";
        model.truckOce = "Cover";
        model.trailerOcen = "None";
        model.hitchSize = "50mm";
        model.haveGoodsMover = true;
        model.moverState = "NSW";
        model.moverNumber = "M-42";
        model.otherLicense = "Forklift";
        model.driverLicense = new ParseFile("licence.png", png(60, 40));
        model.insurance = new ParseFile("insurance.png", png(40, 60));
        return register(model);
    }
}
