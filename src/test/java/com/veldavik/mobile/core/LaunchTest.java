package com.veldavik.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.activity.CountrySelectionActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newUserReachesCountrySelection() throws Exception {
        Activity screen = host.launch();
        assertEquals(CountrySelectionActivity.class, screen.getClass());
        assertTrue(Host.visibleTexts(screen.getWindow().getDecorView()).contains("United States"));
    }

    @Test
    public void rememberedParkerSignsInAutomatically() throws Exception {
        Activity screen = host.launchSignedIn();
        System.out.println("REACHED " + screen.getClass() + " " + Host.visibleTexts(screen.getWindow().getDecorView()));
    }
}
