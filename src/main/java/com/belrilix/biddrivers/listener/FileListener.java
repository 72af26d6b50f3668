/*
 * Callback that returns a Parse file from an asynchronous call, with error text.
 */
package com.belrilix.biddrivers.listener;

import com.parse.ParseFile;

public interface FileListener {
    public abstract void done (ParseFile newFile, String errMsg);
}
