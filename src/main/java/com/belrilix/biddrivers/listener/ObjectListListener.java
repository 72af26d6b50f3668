/*
 * Callback for a list of Parse rows from a query. The model classes pass null errMsg on success.
 */
package com.belrilix.biddrivers.listener;

import com.parse.ParseObject;

import java.util.List;

public interface ObjectListListener {
	 public abstract void done(List<ParseObject> objList, String errMsg);
}
