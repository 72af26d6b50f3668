package com.belrilix.biddrivers;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.stripe.Stripe;

/**
 * The application: keeps an app-wide Context and sets up Parse, the Stripe API base and the image
 * loader from the settings strings before any screen or service runs.
 */
public class BidDriversApp extends Application {

    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        Parse.initialize(new Parse.Configuration.Builder(this)
                .enableLocalDataStore()
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
        Stripe.overrideApiBase(getString(R.string.stripe_api_base));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
