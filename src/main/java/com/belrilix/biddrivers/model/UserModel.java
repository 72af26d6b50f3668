/*
 * Holds one user's profile as plain fields and offers static helpers that read and write users on
 * the Parse backend. parse copies a ParseUser's columns into an instance; Register uploads the
 * attached files on a BaseTask, then signs up and hands off to Login. Login and Logout set or
 * clear the current ParseInstallation's "owner" link around the session change, and Login caches
 * the radius settings that UpdateSetting later writes back. GetLastGeoPoint supplies the location
 * saved at signup and login, while UpdateLocation uses the shared isUpdatingLocation flag so only
 * one location save runs at a time. Outcomes reach the caller through listener callbacks carrying
 * error text, mostly built by ParseErrorHandler.handle.
 */
package com.belrilix.biddrivers.model;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.UserListListener;
import com.belrilix.biddrivers.listener.UserListener;
import com.belrilix.biddrivers.util.BaseTask;
import com.belrilix.biddrivers.util.LocationUtil;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UserModel {
    public static final int AVATAR_SIZE = 256;

    /**
     * Values stored in the "type" column; Register writes them, and GetUserByEmailType and
     * GetHaveTruckerList filter on them.
     */
    public static final int TYPE_TRUCK_OWNER = 100;    // Truck Trucker Owner
    public static final int TYPE_CLIENT = 200;    // client that wants to move
    public static final int TYPE_ADMINISTRATOR = 300;


    /**
     * Values stored in the "state" column; GetHaveTruckerList filters by them and ChangeInfo sends
     * a new one to the server.
     */
    public static final int TYPE_USER_NEW = 0; // new
    public static final int TYPE_USER_APPROVE = 1; // approve
    public static final int TYPE_USER_REJECT = 2; // reject

    /**
     * Register writes this as given, so a client sign-up must set it to TYPE_CLIENT first.
     */
    public int type = TYPE_TRUCK_OWNER;
    /**
     * Register lowercases both username and email before sending them.
     */
    public String username = ""; // same as email
    public String email = ""; // same as username
    public String fullName = "";
    public String phoneNumber = "";

    /**
     * Register uploads each non-null file before sign-up, because the user row stores the saved
     * file.
     */
    public ParseFile avatar;

    // Extend Data For Truck Ownwer
    public ParseFile truckPhoto;
    public String description = "";  // job description
    public int state = TYPE_USER_NEW;

    /**
     * Register ignores this field and stores GetLastGeoPoint() instead.
     */
    public ParseGeoPoint lonLat = new ParseGeoPoint();
    public String truckOce = "";
    public String hitchSize = "";
    public String trailerOcen = "";

    public ParseFile driverLicense;
    public ParseFile insurance;


    public boolean haveGoodsMover = false;  // do truckers have a commercial goods mover license?

    public String moverState = "";
    public String moverNumber = "";

    public String otherLicense = "";

    /**
     * The defaults 50 and 0 match the fallbacks UpdateSetting uses when the "RADIUS" and
     * "RADIUS_UNIT" preferences are unset.
     */
    public int radius = 50;
    public int radiusUnit = 0;

    /**
     * Server-side totals; ChangeInfo sends differences to add, not new totals.
     */
    public int reviewGoodCount = 0;
    public int reviewBadCount = 0;

    public double wallet = 0;   // money of user account
    public String accountId = ""; //accountID

    /**
     * Only Register reads this, for setPassword and for the follow-up Login; parse never fills it.
     */
    public String password = ""; // when signUp it is fill


    /**
     * Copies each column of po into this instance and does nothing when po is null; type, state
     * and password are not read, so they keep the values the instance already held.
     */
    public void parse(ParseUser po) {
        if (po != null) {
            username = po.getUsername();
            // Taken from the username, not from an email column, since sign-up lowercases both
            // from the same form.
            email = po.getUsername();
            fullName = po.getString("fullName");
            phoneNumber = po.getString("phoneNumber");

            avatar = po.getParseFile("avatar");
            truckPhoto = po.getParseFile("truckPhoto");
            description = po.getString("description");

            lonLat = po.getParseGeoPoint("lonLat");
            truckOce = po.getString("truckOce");
            hitchSize = po.getString("hitchSize");
            trailerOcen = po.getString("trailerOcen");

            driverLicense = po.getParseFile("driverLicense");
            insurance = po.getParseFile("insurance");
            haveGoodsMover = po.getBoolean("haveGoodsMover");
            moverState = po.getString("moverState");
            moverNumber = po.getString("moverNumber");
            otherLicense = po.getString("otherLicense");

            // getInt gives 0 for a missing column, so radius can become 0 here rather than the
            // default 50.
            radius = po.getInt("radius");
            radiusUnit = po.getInt("radiusUnit");

            reviewGoodCount = po.getInt("reviewGoodCount");
            reviewBadCount = po.getInt("reviewBadCount");

            wallet = po.getDouble("wallet");
            accountId = po.getString("accountId");
        }
    }


    /**
     * Shared by every caller of UpdateLocation; while a save is in flight, further calls are
     * dropped rather than queued.
     */
    static boolean isUpdatingLocation = false; // running update location process


    /**
     * Passes the raw exception message to the listener, or null on success, without
     * ParseErrorHandler, and the email is sent as given, not lowercased.
     */
    public static void RequestPasswordReset(String strEmail, final ExceptionListener listener) {
        ParseUser.requestPasswordResetInBackground(strEmail, new RequestPasswordResetCallback() {
            @Override
            public void done(com.parse.ParseException error) {
                if (listener != null) {
                    listener.done(error == null ? null : error.getMessage());
                }
            }
        });
    }

    /**
     * Runs in two phases: onTaskRunning saves the files off the main thread, then onTaskResult
     * builds the user and signs up, finishing through Login so the listener sees a logged-in user.
     */
    public static void Register(final UserModel model, final UserListener listener) {
        BaseTask.run(new BaseTask.TaskListener() {
            @Override
            public Object onTaskRunning(int taskId, Object param) {
                // The saves run one by one and block; the first failure skips the rest, while
                // files saved before it stay uploaded.
                try {
                    if (model.avatar != null) {
                        model.avatar.save();
                    }
                    if (model.truckPhoto != null) {
                        model.truckPhoto.save();
                    }
                    if (model.driverLicense != null) {
                        model.driverLicense.save();
                    }
                    if (model.insurance != null) {
                        model.insurance.save();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The message becomes the param of onTaskResult, where non-null means failure.
                    return ex.getMessage();
                }
                return null;
            }

            @Override
            public void onTaskResult(int taskId, Object param) {
                // A failed upload is reported and no account is made.
                if (param != null) {
                    if (listener != null) {
                        listener.done(null, (String) param);
                    }
                    return;
                }
                final ParseUser userObj = new ParseUser();

                userObj.put("type", model.type);
                userObj.setUsername(model.username.toLowerCase(Locale.getDefault()));
                userObj.setEmail(model.email.toLowerCase(Locale.getDefault()));
                userObj.setPassword(model.password);
                userObj.put("fullName", model.fullName);
                userObj.put("phoneNumber", model.phoneNumber);

                if (model.avatar != null) {
                    userObj.put("avatar", model.avatar);
                }

                if (model.truckPhoto != null) {
                    userObj.put("truckPhoto", model.truckPhoto);
                }

                userObj.put("description", model.description);

                // Before sign-up there is usually no current user, so this is normally the device
                // location or an empty point.
                userObj.put("lonLat", GetLastGeoPoint());
                userObj.put("truckOce", model.truckOce);
                userObj.put("hitchSize", model.hitchSize);
                userObj.put("trailerOcen", model.trailerOcen);

                if (model.driverLicense != null) {
                    userObj.put("driverLicense", model.driverLicense);
                }
                if (model.insurance != null) {
                    userObj.put("insurance", model.insurance);
                }

                userObj.put("haveGoodsMover", model.haveGoodsMover);
                userObj.put("moverState", model.moverState);
                userObj.put("moverNumber", model.moverNumber);
                userObj.put("otherLicense", model.otherLicense);

                userObj.put("radius", model.radius);
                userObj.put("radiusUnit", model.radiusUnit);

                userObj.put("reviewGoodCount", model.reviewGoodCount);
                userObj.put("reviewBadCount", model.reviewBadCount);

                userObj.put("wallet", model.wallet);
                // A new account gets TYPE_USER_NEW unless the caller changed state.
                userObj.put("state", model.state);
                userObj.put("accountId", model.accountId);

                userObj.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // Logging in right away sets the installation owner, the radius
                            // preferences and the location, and the listener receives Login's user
                            // and error, not userObj.
                            UserModel.Login(userObj.getUsername(), model.password, new UserListener() {
                                @Override
                                public void done(ParseUser object, String error) {
                                    if (listener != null) {
                                        listener.done(object, error);
                                    }
                                }
                            });
                        } else {
                            if (listener != null) {
                                // On failure the listener still gets the unsaved userObj along
                                // with the error text.
                                listener.done(userObj, ParseErrorHandler.handle(e));
                            }
                        }
                    }
                });
            }

            // Progress, prepare and cancel hooks do nothing here.
            @Override
            public void onTaskPrepare(int taskId, Object param) {

            }

            @Override
            public void onTaskCancelled(int taskId) {

            }

            @Override
            public void onTaskProgress(int taskId, Object... param) {

            }
        });

    }

    /**
     * The email is lowercased to match how Register stores it; getFirstInBackground reports an
     * error with a null object when no row matches both email and type.
     */
    public static void GetUserByEmailType(String email, int type, final UserListener listener) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();

        query.whereEqualTo("email", email.toLowerCase(Locale.getDefault()));
        query.whereEqualTo("type", type);

        query.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser object, ParseException e) {
                if (listener != null) {
                    listener.done(object, ParseErrorHandler.handle(e));
                }
            }
        });
    }


    /**
     * Lowercases the username to match Register, then runs the success path: cache settings, link
     * the installation, refresh the location, report.
     */
    public static void Login(String username, String password, final UserListener listener) {
        ParseUser.logInInBackground(username.toLowerCase(Locale.getDefault()), password, new LogInCallback() {
            @Override
            public void done(final ParseUser userObj, ParseException e) {
                if (e == null) {
                    // Caches the account's radius in preferences; UpdateSetting later reads these
                    // keys back to save them.
                    AppPreference.setInt("RADIUS", userObj.getInt("radius"));
                    AppPreference.setInt("RADIUS_UNIT", userObj.getInt("radiusUnit"));

                    final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    installation.put("owner", userObj);
                    // A failed installation save does not stop the login; its error is only passed
                    // on to the listener.
                    installation.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException error) {// no mater on error, we must continue actions
                            // The user is now current, so GetLastGeoPoint falls back to this
                            // user's stored point when no device location is known; the result of
                            // this save is not awaited.
                            userObj.put("lonLat", GetLastGeoPoint());
                            userObj.saveInBackground();
                            if (listener != null) {
                                // Login itself has succeeded here, so a non-null error refers only
                                // to the installation link.
                                listener.done(userObj, ParseErrorHandler.handle(error));
                            }
                        }
                    });
                    return;
                }
                if (listener != null) {
                    // Login failed, so the user is null and the error text comes from the login
                    // exception.
                    listener.done(null, ParseErrorHandler.handle(e));
                }
            }
        });
    }


    /**
     * Removes the installation's owner while the session is still valid, then logs out whether or
     * not that save worked; only the logout error reaches the listener.
     */
    public static void Logout(final ExceptionListener listener) {
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove("owner");
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException error) { // maybe error, but in this roundtrip we must escape the error
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            if (listener != null) {
                                listener.done(null);
                            }
                        } else {
                            if (listener != null) {
                                listener.done(ParseErrorHandler.handle(e));
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Calls the "ChangeUserInfo" cloud function: the three diff values are added on the server,
     * for example diffGoodCount 1 and diffWallet -5.0 turn 3 and 20.0 into 4 and 15.0, while state
     * is sent as an absolute value.
     */
    public static void ChangeInfo(ParseUser userObj, int diffGoodCount, int diffBadCount, double diffWallet, int state, final ExceptionListener listener) {
        HashMap<String, Object> params = new HashMap<>();

        // userObj must already be saved, since the server finds the row by its object id.
        params.put("userId", userObj.getObjectId());

        // the changes; the server adds them to the row as it holds it
        params.put("reviewGoodCount", diffGoodCount);
        params.put("reviewBadCount", diffBadCount);
        params.put("wallet", diffWallet);

        params.put("state", state); // refresh setting state

        ParseCloud.callFunctionInBackground("ChangeUserInfo", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(e));
                }
            }
        });
    }

    /**
     * get current geo point in order of priority
     */
    public static ParseGeoPoint GetLastGeoPoint() {
        // Starts from an empty point, replaces it with the current user's stored lonLat, then with
        // the live device location when one exists; the stored value can be null if that column is
        // missing.
        ParseGeoPoint currPoint = new ParseGeoPoint();
        if (ParseUser.getCurrentUser() != null) {
            currPoint = ParseUser.getCurrentUser().getParseGeoPoint("lonLat");
        }

        try {
            // Any exception from LocationUtil is swallowed, so the earlier choice is returned.
            if (LocationUtil.getInstance().mCurrentLocation != null) {
                currPoint = new ParseGeoPoint(LocationUtil.getInstance().mCurrentLocation.getLatitude(), LocationUtil.getInstance().mCurrentLocation.getLongitude());
            }
        } catch (Exception ignored) {
        }
        return currPoint;
    }


    /**
     * Saves newPoint on the current user; does nothing when nobody is logged in or a previous save
     * has not finished.
     */
    public static void UpdateLocation(ParseGeoPoint newPoint) {
        ParseUser currUserObj = ParseUser.getCurrentUser();
        if (currUserObj == null) {
            return;
        }

        if (isUpdatingLocation) {
            return;
        }

        isUpdatingLocation = true;

        currUserObj.put("lonLat", newPoint);
        currUserObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException error) {
                // Cleared on success and on failure alike, so one failed save does not block later
                // updates.
                isUpdatingLocation = false;
            }
        });
    }

    /**
     * Lists truck owners in the given state, capped at ParseConstants.QUERY_FETCH_MAX_COUNT rows.
     */
    public static void GetHaveTruckerList(int state, final UserListListener listener) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();

        query.whereEqualTo("type", TYPE_TRUCK_OWNER);

        query.whereEqualTo("state", state);

        // Parse returns a limited page by default, so the limit is raised to the shared maximum.
        query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);

        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }

    /**
     * Delegates sending to the "sendNotifyEmail" cloud function; the listener only learns whether
     * the call failed.
     */
    public static void sendEmailBackground(String email, String subject, String message, final ExceptionListener listener) {
        HashMap<String, Object> params = new HashMap<>();

        params.put("email", email);
        params.put("subject", subject);
        params.put("message", message);

        ParseCloud.callFunctionInBackground("sendNotifyEmail", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(e));
                }
            }
        });
    }


    /**
     * Copies the cached radius preferences onto the current user and saves; with no current user
     * it returns at once and the listener is never called.
     */
    public static void UpdateSetting(final ExceptionListener listener) {
        ParseUser currUserObj = ParseUser.getCurrentUser();
        if (currUserObj == null) {
            return;
        }

        currUserObj.put("radius", AppPreference.getInt("RADIUS", 50));
        currUserObj.put("radiusUnit", AppPreference.getInt("RADIUS_UNIT", 0));

        currUserObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException error) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(error));
                }
            }
        });
    }


}
