/*
 * Fills the backend with truck owners, a customer, requests, bids and a review, then drives the
 * customer's request list and the screens it opens. The first test follows one request from the
 * list to its map and bids, then to a bidder's details, truck attributes and reviews. The second
 * checks that a turned-down truck owner is not counted as a bid, and that the empty view loads the
 * list again. login switches the current user before each bid, so the order of these calls decides
 * who places each bid and who reads the list.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.ReviewModel;
import com.belrilix.biddrivers.model.UserModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The customer's open requests with their bid counts, deleting one, the bids and map of a
 * request, a bidder's details, truck attributes and reviews. Also the bid count rule, and
 * reloading the list once it is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class CTRequestListActivityTest {

    /**
     * Reads the text of the TextView with that id under the given view; a view of another type
     * throws ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the list as a user does, from btn_ct_bits on the main screen, for whichever customer
     * is signed in at that moment.
     */
    private static CTRequestListActivity openList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_ct_bits).performClick();
        return next(CTRequestListActivity.class);
    }

    @Test
    public void customerFollowsBidsToTheBiddersTruckAndReviews() throws Exception {
        ParseGeoPoint pickup = anywhere();
        // Delivery lies 0.05 degrees away, and the two bidders 0.02 degrees south and west of the
        // pickup; all four points must become markers on the detail map.
        ParseGeoPoint delivery = new ParseGeoPoint(pickup.getLatitude() + 0.05, pickup.getLongitude() + 0.05);
        ParseGeoPoint near1 = new ParseGeoPoint(pickup.getLatitude() - 0.02, pickup.getLongitude());
        ParseGeoPoint near2 = new ParseGeoPoint(pickup.getLatitude(), pickup.getLongitude() - 0.02);
        String email1 = newEmail("trucker");
        final ParseUser trucker1 = truckOwner(email1, near1);
        // the truck attributes and licence as the truck owner saves them
        final ParseFile licence = new ParseFile("driverLicense.jpg", png(40, 30));
        call(l -> licence.saveInBackground((com.parse.SaveCallback) e -> l.done(ParseErrorHandler.handle(e))));
        // "Cover" and "None" are expected to map to the oce_c and ocen_n drawables on the
        // attributes screen.
        trucker1.put("truckOce", "Cover");
        trucker1.put("trailerOcen", "None");
        trucker1.put("haveGoodsMover", true);
        trucker1.put("moverState", "NSW");
        trucker1.put("moverNumber", "GM-1234");
        trucker1.put("otherLicense", "Forklift");
        trucker1.put("driverLicense", licence);
        call(l -> trucker1.saveInBackground(e -> l.done(ParseErrorHandler.handle(e))));
        String email2 = newEmail("trucker");
        truckOwner(email2, near2);
        String customerEmail = newEmail("customer");
        at(pickup);
        signUp(customerEmail, UserModel.TYPE_CLIENT);
        // Piano gets both bids and the review; Boxes gets no bid and is deleted from the list
        // below.
        final ParseObject kept = postRequest("Piano", pickup, delivery);
        postRequest("Boxes", pickup);
        // The review is added while the customer is still signed in, before the truck owners sign
        // in to bid.
        call(l -> ReviewModel.AddReview(kept, trucker1, true, "Careful with the piano", l));
        at(near1);
        login(email1);
        bid(kept, 30);
        at(near2);
        login(email2);
        bid(kept, 45);
        at(pickup);
        login(customerEmail);

        CTRequestListActivity list = openList();
        waitFor(() -> list.mDataList.size() == 2);
        // Two bids are shown as "2 bids", while a request with none shows the no_bid string.
        assertEquals("2 bids", text(row(list.lst_requests, R.id.txt_desc, "Piano"), R.id.txt_count));
        View boxes = row(list.lst_requests, R.id.txt_desc, "Boxes");
        assertEquals(list.getString(R.string.no_bid), text(boxes, R.id.txt_count));
        boxes.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> list.mDataList.size() == 1);

        row(list.lst_requests, R.id.txt_desc, "Piano").findViewById(R.id.layout_container).performClick();
        CTRequestDetailActivity detail = next(CTRequestDetailActivity.class);
        GoogleMap map = map(detail);
        // Four markers means pickup, delivery and both bidders; the single polyline checked below
        // is the one route drawn on the map.
        waitFor(() -> detail.mDataList.size() == 2 && map.getMarkers().size() == 4);
        Set<LatLng> points = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            points.add(marker.getPosition());
        }
        for (ParseGeoPoint p : new ParseGeoPoint[]{pickup, delivery, near1, near2}) {
            assertTrue(points.contains(new LatLng(p.getLatitude(), p.getLongitude())));
        }
        assertEquals(1, map.getPolylines().size());

        // the price shown is the charge: 30 plus the 10% fee
        row(detail.lst_bids, R.id.txt_price, "$33.00").findViewById(R.id.layout_container).performClick();
        CTBidderDetailsActivity bidder = next(CTBidderDetailsActivity.class);
        assertEquals("$33.00", bidder.txt_price.getText().toString());
        bidder.findViewById(R.id.btn_attributes).performClick();
        CTTruckAttrActivity attr = next(CTTruckAttrActivity.class);
        Drawable oce = ((ImageView) attr.findViewById(R.id.img_truck_oce)).getDrawable();
        // getCreatedFromResId tells which drawable resource the ImageView was given.
        assertEquals(R.drawable.oce_c, shadowOf(oce).getCreatedFromResId());
        Drawable ocen = ((ImageView) attr.findViewById(R.id.img_trailer_oce)).getDrawable();
        assertEquals(R.drawable.ocen_n, shadowOf(ocen).getCreatedFromResId());
        // The decor view is passed because text() takes a View rather than an Activity.
        assertEquals(attr.getString(R.string.YES), text(attr.getWindow().getDecorView(), R.id.txt_mover_yn));
        assertEquals("GM-1234", text(attr.getWindow().getDecorView(), R.id.txt_mover_number));
        assertEquals("Forklift", text(attr.getWindow().getDecorView(), R.id.txt_other_licenses));
        // the licence photo is loaded from the backend into its view
        ImageView licenceView = attr.findViewById(R.id.img_license).findViewById(R.id.square_avatar);
        // The licence image loads asynchronously; a width of 40 matches the PNG saved earlier, so
        // the loaded picture is that file.
        waitFor(() -> licenceView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) licenceView.getDrawable()).getBitmap().getWidth() == 40);

        bidder.findViewById(R.id.btn_review).performClick();
        CTReviewListActivity reviews = next(CTReviewListActivity.class);
        waitFor(() -> reviews.mDataList.size() == 1);
        assertNotNull(row(reviews.lst_reviews, R.id.txt_message, "Careful with the piano"));
    }

    @Test
    public void bidCountIsTheBidsAlthoughAnOwnerTurnedTheRequestDown() throws Exception {
        ParseGeoPoint point = anywhere();
        String[] truckers = {newEmail("trucker"), newEmail("trucker"), newEmail("trucker")};
        for (String email : truckers) {
            truckOwner(email, point);
        }
        String customerEmail = newEmail("customer");
        signUp(customerEmail, UserModel.TYPE_CLIENT);
        ParseObject request = postRequest("Two bids, one turned down", point);
        login(truckers[0]);
        bid(request, 20);
        login(truckers[1]);
        bid(request, 25);
        login(truckers[2]);
        join(request, "rejectedUser");
        login(customerEmail);

        CTRequestListActivity list = openList();
        waitFor(() -> list.mDataList.size() == 1);
        assertEquals("2 bids", text(row(list.lst_requests, R.id.txt_desc, "Two bids, one turned down"), R.id.txt_count));

        // the last request deleted, a tap on the empty view loads the list again
        row(list.lst_requests, R.id.txt_desc, "Two bids, one turned down").findViewById(R.id.btn_delete).performClick();
        // Deleting the only request empties the list, which must then show layout_nodata.
        waitFor(() -> list.layout_nodata.getVisibility() == View.VISIBLE);
        list.layout_nodata.performClick();
        // the frame that lays the list out again before the reply
        list.lst_requests.layout(0, 0, 320, 480);
        waitFor(() -> list.layout_nodata.getVisibility() == View.VISIBLE);
    }
}
