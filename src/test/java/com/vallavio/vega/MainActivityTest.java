/*
 * Starts MainActivity under Robolectric and checks that the call plug-in was initialized during
 * startup with a CordovaInterface whose activity is that same activity instance.
 */
package com.vallavio.vega;

import static org.junit.Assert.assertSame;

import com.teltevan.cordovacall.CordovaCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startingTheActivityLoadsTheCallPlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, CordovaCall.getCordova().getActivity());
    }
}
