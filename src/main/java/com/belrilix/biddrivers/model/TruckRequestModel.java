/*
 * Models a client's truck job request in the Parse "TruckRequest" class and provides the queries
 * each side of the job uses. Create saves an optional image first and then writes the request with
 * paidState set to new jobs. From there the selectedUser, selectedBid and paidState fields, which
 * the queries below test, separate open, pending, accepted, lost and finished jobs. Clients see
 * their own open and accepted requests, and truck owners see nearby open ones, ones they bid on,
 * ones they won and ones given to someone else.
 */
package com.belrilix.biddrivers.model;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.listener.ObjectListener;
import com.belrilix.biddrivers.util.BaseTask;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TruckRequestModel {
    public String objectID;
    public ParseUser owner;
    public ParseFile image;
    public String description;
    public String condition;
    public String weight;
    public String whoLoad;
    public boolean requireMover;
    public boolean pickupNow;
    public Date pickupFromTime;
    public Date pickupToTime;
    public ParseGeoPoint lonLat;

    /**
     * Starts at TYPE_NEW_JOBS for a new holder. parse overwrites it, and getInt yields 0, the same
     * new-jobs state, when the field is missing.
     */
    public int paidState = TYPE_NEW_JOBS;
    /**
     * Create stores these lists as given. parse replaces them with whatever getList returns, which
     * is null when the field is absent, so readers of a parsed holder must allow for null.
     */
    public List<ParseUser> biddedUser = new ArrayList<>();
    public List<ParseUser> rejectedUser = new ArrayList<>();
    public ParseUser selectedUser;
    public Date selectedDate;
    public ParseObject selectedBid;

    // paidState of a request
    public static final int TYPE_NEW_JOBS = 0;
    /**
     * Values of paidState. 1 is the in-progress state that the accepted-job queries require
     * together with a selected user; 2 and 3 are reached here only through GetJobList.
     */
    public static final int TYPE_JOB_IN_PROGRESS = 1;
    public static final int TYPE_COMPLETED_JOBS = 2;
    public static final int TYPE_CANCELED_JOBS = 3;


    // --------------------- Implement methods --------------------------

    public void parse(ParseObject data) {
        if (data != null) {
            // objectID is filled only here, from a fetched object; Create does not read it.
            this.objectID = data.getObjectId();
            this.owner = data.getParseUser("owner");
            this.image = data.getParseFile("image");
            this.description = data.getString("description");
            this.condition = data.getString("condition");
            this.weight = data.getString("weight");
            this.whoLoad = data.getString("whoLoad");
            this.requireMover = data.getBoolean("requireMover");
            this.pickupNow = data.getBoolean("pickupNow");
            this.pickupFromTime = data.getDate("pickupFromTime");
            this.pickupToTime = data.getDate("pickupToTime");
            this.lonLat = data.getParseGeoPoint("lonLat");

            this.paidState = data.getInt("paidState");
            this.selectedUser = data.getParseUser("selectedUser");
            this.selectedBid = data.getParseObject("selectedBid");
            this.selectedDate = data.getDate("selectedDate");

            this.biddedUser = data.getList("biddedUser");
            this.rejectedUser = data.getList("rejectedUser");
        }
    }


    // --------------------- Cloud methods --------------------------
    public static void Create(final TruckRequestModel model, final ObjectListener listener) {
        BaseTask.run(new BaseTask.TaskListener() {
            @Override
            public void onTaskPrepare(int taskId, Object data) {

            }

            @Override
            public Object onTaskRunning(int taskId, Object data) {
                // The image file is saved with the blocking save() in the task body, and the
                // request that points to it is built only in onTaskResult.
                try {
                    if (model.image != null) {
                        model.image.save();
                    }
                } catch (Exception e) {
                    // The task returns null whether or not the image save succeeded, so the result
                    // carries no failure signal.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onTaskProgress(int taskId, Object... values) {

            }

            @Override
            public void onTaskResult(int taskId, Object result) {
                final ParseObject obj = new ParseObject("TruckRequest");
                // The owner is always the signed-in user, whatever model.owner holds. The optional
                // fields below are written only when non-null.
                obj.put("owner", ParseUser.getCurrentUser());
                if (model.image != null) {
                    obj.put("image", model.image);
                }
                obj.put("description", model.description);
                obj.put("condition", model.condition);
                obj.put("weight", model.weight);
                obj.put("requireMover", model.requireMover);
                obj.put("whoLoad", model.whoLoad);
                obj.put("pickupNow", model.pickupNow);
                if (model.pickupFromTime != null) {
                    obj.put("pickupFromTime", model.pickupFromTime);
                }
                if (model.pickupToTime != null) {
                    obj.put("pickupToTime", model.pickupToTime);
                }
                if (model.lonLat != null) {
                    obj.put("lonLat", model.lonLat);
                }
                // Every new request starts in the new-jobs state regardless of model.paidState.
                obj.put("paidState", TYPE_NEW_JOBS);
                obj.put("biddedUser", model.biddedUser);
                obj.put("rejectedUser", model.rejectedUser);

                obj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (listener != null) {
                            // The listener gets the built object even when the save failed, so
                            // callers must check the exception before relying on its objectId.
                            listener.done(obj, ParseErrorHandler.handle(e));
                        }
                    }
                });
            }

            @Override
            public void onTaskCancelled(int taskId) {

            }
        });
    }


    public static void GetRequestsForClient(ParseUser clientUser, final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TruckRequest");
        query.whereEqualTo("owner", clientUser);
        // Open requests only: still new, with no chosen truck owner or bid. Once a selected user
        // is set and paidState becomes 1, the request shows in GetAcceptedRequestsForClient
        // instead.
        query.whereEqualTo("paidState", TYPE_NEW_JOBS);
        query.whereDoesNotExist("selectedUser");
        query.whereDoesNotExist("selectedBid");
        query.addDescendingOrder("createdAt");
        query.include("owner");
        query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }


    public static void GetAcceptedRequestsForClient(ParseUser clientUser, final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TruckRequest");
        query.whereEqualTo("owner", clientUser);
        // Accepted requests of this client, with a chosen truck owner and the job in progress. The
        // bid is included so its fields are readable.
        query.whereExists("selectedUser");
        query.whereEqualTo("paidState", TYPE_JOB_IN_PROGRESS);
        query.addDescendingOrder("createdAt");
        query.include("owner");
        query.include("selectedUser");
        query.include("selectedBid");
        query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }


    public static void GetRequestsForTruckOwner(ParseUser truckOwner, final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TruckRequest");
        // The radius is read from preferences as an int and widened to double. RADIUS_UNIT 1 means
        // kilometres and 0 means miles, and any other value adds no distance filter at all. Both
        // filters centre on the user's last stored point.
        double radius = AppPreference.getInt("RADIUS", 50);
        int unit = AppPreference.getInt("RADIUS_UNIT", 0);
        if (unit == 1) {
            query.whereWithinKilometers("lonLat", UserModel.GetLastGeoPoint(), radius);
        } else if (unit == 0) {
            query.whereWithinMiles("lonLat", UserModel.GetLastGeoPoint(), radius);
        }
        // On an array field Parse treats not-equal as does-not-contain, so requests this owner
        // already bid on or was rejected from are left out.
        query.whereNotEqualTo("biddedUser", truckOwner);
        query.whereNotEqualTo("rejectedUser", truckOwner);
        query.whereDoesNotExist("selectedUser");
        query.whereDoesNotExist("selectedBid");
        // An owner without a goods mover sees only requests with requireMover false. An owner with
        // one gets no filter on requireMover and sees both kinds.
        if (!truckOwner.getBoolean("haveGoodsMover")) {
            query.whereEqualTo("requireMover", truckOwner.getBoolean("haveGoodsMover"));
        }
        query.addDescendingOrder("createdAt");
        query.include("owner");
        query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }

    public static void GetPeddingRequestsForTruckOwner(ParseUser truckOwner, final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TruckRequest");
        ArrayList<ParseUser> biddedUser = new ArrayList<>();
        biddedUser.add(truckOwner);
        // Matches requests whose biddedUser array contains this owner and that are still
        // unassigned, i.e. bids waiting for the client's choice.
        query.whereContainedIn("biddedUser", biddedUser);
        query.whereDoesNotExist("selectedUser");
        query.whereDoesNotExist("selectedBid");
        query.addDescendingOrder("createdAt");
        query.include("owner");
        query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }

    public static void GetAcceptedRequestsForTruckOwner(ParseUser truckOwner, final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TruckRequest");
        // Won jobs: this owner is the selected user and the job is in progress. Users and the bid
        // are included so the caller can read them.
        query.whereEqualTo("selectedUser", truckOwner);
        query.whereEqualTo("paidState", TYPE_JOB_IN_PROGRESS);
        query.addDescendingOrder("createdAt");
        query.include("owner");
        query.include("selectedUser");
        query.include("selectedBid");
        query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }

    public static void GetLostRequestsForTruckOwner(ParseUser truckOwner, final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TruckRequest");
        // Any request assigned to someone else, whether or not this owner ever bid on it, with no
        // paidState filter.
        query.whereExists("selectedUser");
        query.whereNotEqualTo("selectedUser", truckOwner);
        query.addDescendingOrder("createdAt");
        query.include("owner");
        query.include("selectedUser");
        query.include("selectedBid");
        query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }

    public static void DeleteRequest(ParseObject request, final ExceptionListener listener) {
        // Deletes only the object passed in; no Place, Review or PaymentHistory rows are touched
        // here.
        request.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(e));
                }
            }
        });
    }

    /**
     * Returns every assigned request in the given paidState across all users, not filtered by
     * owner or truck user. Pass one of the TYPE_ constants.
     */
    public static void GetJobList(int paidState, final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TruckRequest");
        query.whereEqualTo("paidState", paidState);
        query.whereExists("selectedUser");
        query.addDescendingOrder("createdAt");
        query.include("owner");
        query.include("selectedUser");
        query.include("selectedBid");
        query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }
}
