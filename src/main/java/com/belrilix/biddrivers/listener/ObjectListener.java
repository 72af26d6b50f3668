/*
 * Callback for one Parse row. BidModel passes the first matching bid and the mapped error text.
 */
package com.belrilix.biddrivers.listener;

import com.parse.ParseObject;

public interface ObjectListener {
	 public abstract void done(ParseObject object, String errMsg);
}
