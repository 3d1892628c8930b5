package com.talveBex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithMapPlaceholderAndAsksForTheService() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mapViewReplacement).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.mapView).getVisibility());
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(myClassimo.class.getName(), started.getComponent().getClassName());
	}
}
