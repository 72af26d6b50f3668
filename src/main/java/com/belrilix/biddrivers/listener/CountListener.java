/*
 * Callback for an asynchronous count. In the shown model code, errMsg is null on success.
 */
package com.belrilix.biddrivers.listener;

public interface CountListener {
	 public abstract void done(int count, String errMsg);
}
