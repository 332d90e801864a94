package com.lorvevio.locktelegram;

import org.junit.Test;

/**
 * The README's start command: launches the app as the phone's launcher would, under Robolectric,
 * and prints the screen it reaches. Not one of the tests (its name keeps it out of "mvn test").
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("Lock Telegram started; screen reached: " + LaunchTest.launch(app));
	}
}
