package com.belrilix.biddrivers.listener;

import com.parse.ParseUser;

/**
 * user is the result; errMsg carries the failure text when it fails.
 */
public interface UserListener {
	 public abstract void done(ParseUser user, String errMsg);
}
