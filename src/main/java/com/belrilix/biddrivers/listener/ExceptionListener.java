/*
 * Callback with only error text. The model code passes null when Parse reports no error.
 */
package com.belrilix.biddrivers.listener;

public interface ExceptionListener {
	 public abstract void done(String errMsg);
}
