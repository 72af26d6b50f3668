/*
 * Instrumentation test case for the Application class, with no test methods of its own.
 */
package com.belrilix.biddrivers;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
