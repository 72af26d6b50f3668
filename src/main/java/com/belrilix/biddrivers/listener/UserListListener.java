/*
 * Callback for a list of Parse users, with error text on failure.
 */
package com.belrilix.biddrivers.listener;

import com.parse.ParseUser;

import java.util.List;

public interface UserListListener {
	 public abstract void done(List<ParseUser> userList, String errMsg);
}
