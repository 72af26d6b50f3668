/*
 * Names shared with the Parse backend: the row cap for queries, table names, column keys and the
 * keys of push payloads. The model classes import these statically, so each string must match the
 * server schema exactly. Changing a string changes which table or column is read or written, while
 * renaming a constant only changes code.
 */
package com.belrilix.biddrivers.model;

public class ParseConstants {

    /**
     * Passed to setLimit, so a query returns at most 1000 rows. With newest-first ordering, rows
     * older than the 1000 newest are left out.
     */
    public final static int QUERY_FETCH_MAX_COUNT = 1000;

    //TABLE NAME
    public static final String TBL_BIDS = "Bids";
    public static final String TBL_NOTIFICATION = "Notification";
    public static final String TBL_PLACE = "Place";
    public static final String TBL_TRUCK_REQUEST = "TruckRequest";
    public static final String TBL_REVIEW = "Review";
    public static final String TBL_PAYMENT_HISTORY = "PaymentHistory";

    /**
     * Parse's built-in creation time, set by the server, used for newest-first ordering.
     */
    public static final String KEY_CREATED_AT = "createdAt";

    /**
     * BidModel.Create writes owner, request and price to form a Bids row. request and bid are also
     * Notification columns and keys in the push payload.
     */
    public static final String KEY_OWNER = "owner";
    public static final String KEY_REQUEST = "request";
    public static final String KEY_BID = "bid";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_PRICE = "price";

    public static final String KEY_FULL_NAME = "fullName";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE_NUMBER = "phoneNumber";
    public static final String KEY_ACCOUNT_ID = "accountId";
    public static final String KEY_RESPONSE = "response";
    public static final String KEY_CLIENT_USER = "clientUser";
    public static final String KEY_TRUCK_USER = "truckUser";
    public static final String KEY_BIDDED_USER = "biddedUser";
    public static final String KEY_SELECTED_USER = "selectedUser";
    public static final String KEY_REJECTED_USER = "rejectedUser";
    public static final String KEY_SELECTED_BID = "selectedBid";
    public static final String KEY_AVATAR = "avatar";

    /**
     * Notification rows use type, fromUser, toUser, message and isRead; Create starts isRead as
     * false.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_FROM_USER = "fromUser";
    public static final String KEY_TO_USER = "toUser";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_IS_READ = "isRead";
    public static final String KEY_IS_CAPTURED = "isCaptured";
    public static final String KEY_STATE = "state";

    public static final String KEY_WALLET = "wallet";
    public static final String KEY_DRIVER_LICENSE = "driverLicense";
    public static final String KEY_OTHER_LICENSE = "otherLicense";
    public static final String KEY_MASTER_CHARGE = "masterChargeId";
    public static final String KEY_HAVE_CHARGE = "haveChargeId";

    public static final String KEY_LON_LAT = "lonLat";
    public static final String KEY_SORT = "sort";
    public static final String KEY_CONDITION = "condition";

    public static final String KEY_PICKUP_NOW = "pickupNow";
    public static final String KEY_SELECTED_DATE = "selectedDate";
    public static final String KEY_PICKUP_FROM_TIME = "pickupFromTime";
    public static final String KEY_PICKUP_TO_TIME = "pickupToTime";

    public static final String KEY_WHO_LOAD = "whoLoad";
    public static final String KEY_REQUIRE_MOVER = "requireMover";
    public static final String KEY_MOVER_NUMBER  = "moverNumber";
    public static final String KEY_MOVER_STATE  = "moverState";
    public static final String KEY_HITCH_SIZE = "hitchSize";
    public static final String KEY_TRUCK_OCE = "truckOce";
    public static final String KEY_TRAILER_OCEN = "trailerOcen";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_RADIUS = "radius";
    public static final String KEY_RADIUS_UNIT = "radiusUnit";
    public static final String KEY_INSURANCE = "insurance";
    public static final String KEY_TRUCK_PHOTO = "truckPhoto";
    public static final String KEY_HAVE_GOODS_MOVER  = "haveGoodsMover";

    public static final String KEY_REVIEW_GOOD_COUNT  = "reviewGoodCount";
    public static final String KEY_REVIEW_BAD_COUNT  = "reviewBadCount";

    public static final String KEY_PAID_STATE  = "paidState";

    public static final String KEY_AMOUNT  = "amount";

    /**
     * Keys for push payloads. NOTI_TYPE and KEY_TYPE are the same string, "type".
     */
    public static final String NOTI_TYPE = "type";
    public static final String NOTI_LOCATION = "location";
    public static final String NOTI_DATA = "data";
    public static final String NOTI_SOUND = "sound";
    public static final String NOTI_ALERT = "alert";
    public static final String NOTI_BADGE = "badge";

}
