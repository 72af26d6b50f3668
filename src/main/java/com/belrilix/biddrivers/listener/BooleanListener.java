/*
 * Callback for a boolean result from an asynchronous call, together with error text.
 */
package com.belrilix.biddrivers.listener;

public interface BooleanListener {
    public abstract void done(boolean isAuthenticated, String errMsg);
}
