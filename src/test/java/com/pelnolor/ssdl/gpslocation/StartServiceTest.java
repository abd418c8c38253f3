/*
 * Drives the location service through the login screen using Robolectric's shadow LocationManager.
 * A last known GPS fix is set before launch, and the service's start intent is taken from the
 * login activity. The service built from that intent must write the fix to preferences as
 * strlon/strlat, then follow a simulated new fix, and finally unregister its listener on destroy.
 */
package com.pelnolor.ssdl.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.pelnolor.songxia.Screens;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The location service the login screen starts: keeps the latest coordinates in "strlon"/"strlat". */
@RunWith(RobolectricTestRunner.class)
public class StartServiceTest {

	private static Location at(double longitude, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void theLocationServiceKeepsTheLatestCoordinates() throws Exception {
		AccessServer.sysContext = null;
		LocationManager lm = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(121.47, 31.23));

		Activity login = Screens.launch();
		Intent started;
		// Skips the other services the login screen started until the StartService intent comes
		// up; if none is left, getNextStartedService gives null and the loop throws.
		while (!StartService.class.getName().equals((started = shadowOf(login).getNextStartedService()).getComponent().getClassName())) {
		}
		// create() alone must already have stored the last known fix, which is read at once below.
		ServiceController<StartService> service = Robolectric.buildService(StartService.class, started).create();
		MyPreferencesHelper prefs = MyPreferencesHelper.getInstance(Screens.app());
		assertEquals("121.47", prefs.getStringValue("strlon"));
		assertEquals("31.23", prefs.getStringValue("strlat"));

		shadowOf(lm).simulateLocation(at(116.4, 39.9));
		// The new fix may be handled later, so this polls for up to 1000 ms before the assertions.
		Screens.waitFor(() -> "116.4".equals(prefs.getStringValue("strlon")), 1000);
		assertEquals("116.4", prefs.getStringValue("strlon"));
		assertEquals("39.9", prefs.getStringValue("strlat"));

		service.destroy();
		// Destroy must remove every listener the service registered with the LocationManager.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
