package com.pelnolor.songxia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README: mvn -Pstart test): runs the server stand-in, launches the app as the launcher does and prints
 * each screen it reaches. With -Dlogin=name:password it types the login in and taps the login button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			Activity screen = Screens.launch();
			System.out.println(Screens.describe(screen));
			String login = System.getProperty("login", "");
			if (login.isEmpty()) {
				return;
			}
			String[] nameAndPassword = login.split(":", 2);
			System.out.println("tap login_button");
			Screens.typeLogin(screen, nameAndPassword[0], nameAndPassword[1]);
			while ((screen = Screens.next(60000)) != null) {
				System.out.println(Screens.describe(screen));
				if (screen.getClass().getSimpleName().equals("MainActivity")) {
					break;
				}
			}
			System.out.println("last toast: " + Screens.latestToast());
		}
	}
}
