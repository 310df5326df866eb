package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void appStarts() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("Audio", app.getString(R.string.app_name));
		new SlidingPanel(app, null);
		ServiceHost.idle();
	}
}
