package com.telvator.smoke;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void res() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertTrue(c.getResources().getIdentifier("analytics", "raw", c.getPackageName()) != 0);
        System.loadLibrary("engine");
    }
}
