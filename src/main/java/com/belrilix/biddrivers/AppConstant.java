/*
 * Holds app-wide constants: Stripe payment settings, action name strings, a table of radius
 * choices, a request code, keys for intent extras, and integer ids for the side bar screens.
 */
package com.belrilix.biddrivers;

public class AppConstant {

	public static final String STRIPE_PUBLISHABLE_KEY = "YOUR_STRIPE_PUBLISHABLE_KEY";
    public static final String STRIPE_API_KEY = "YOUR_STRIPE_SECRET_KEY";
	public static final String STRIPE_CURRENCY = "usd";
	public static final String STRIPE_CONNECT_URL = "https:\\app.example?";

	public static final String MY_ACTION_REFRESH_MAP = "MY_ACTION_REFRESH_MAP";
	public static final String MY_ACTION_UPDATE_PROFILE = "MY_ACTION_UPDATE_PROFILE";
	public static final String MY_ACTION_MESSAGE_COUNT_CHANGED = "MY_ACTION_MESSAGE_COUNT_CHANGED";

	
	/**
	 * Not final, so any code can replace the array or change its entries at run time; the nine
	 * values rise in order from 5 to 2000.
	 */
	public static int[] RADIUS =
            new int[] { 5, 10, 25, 50, 100, 200, 500, 1000, 2000 };
    
    public static final int REQ_MAP = 20001;

	//EXTRA KEY
	public static final String EK_LONGITUDE = "EK_LONGITUDE";
	public static final String EK_LATITUDE = "EK_LATITUDE";
    public static final String EK_INDEX = "EK_INDEX";

    public static final String EK_DATA = "EK_DATA";
    
    //SIDE BAR FRAGMENT
    public static final int SW_FRAG_HOME = 1;
    public static final int SW_FRAG_TERMS = 2;
    public static final int SW_FRAG_INSTRUCTION = 3;
    public static final int SW_FRAG_SETTINGS = 4;
    public static final int SW_FRAG_PROFILE = 5;
}
