package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalranix.android.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppHarness {

	@Test
	public void rightPasswordShowsMainScreenWithTheServersTabs() throws Exception {
		final MainActivity main = login("alice", "alice123");
		waitFor("the tabs", () -> main.getSupportActionBar().getNavigationItemCount() > 0);
		assertEquals(4, main.getSupportActionBar().getNavigationItemCount());
		waitFor("the dashboard's lists", () -> texts(main).contains("Recent") || texts(main).size() > 2);
		System.out.println(texts(main));
	}
}
