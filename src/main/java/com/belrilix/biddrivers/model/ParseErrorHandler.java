/*
 * Turns a Parse exception into text for the user: null when there is no error, fixed text for a
 * taken username and for OTHER_CAUSE, and otherwise the exception's own message.
 */
package com.belrilix.biddrivers.model;

import com.belrilix.biddrivers.BidDriversApp;
import com.belrilix.biddrivers.R;
import com.parse.ParseException;

public class ParseErrorHandler {
	public static String handle(ParseException pe) {
		// Listeners tell success from failure by this null.
		if (pe == null) {
			return null;
		}
		
		switch (pe.getCode()) {
			case ParseException.USERNAME_TAKEN: {
				return ("Email was already taken");
			}

			case ParseException.OTHER_CAUSE: {
				return (BidDriversApp.getContext().getString(R.string.Error));
			}
				
			default: {
				return (pe.getMessage());
			}
		}		
	}		
}
