package com.garvefen.babypaint;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: mvn -q test -Dtest=StartApp [-Dbabypaint.server=http://127.0.0.1:8081]
 * Mounts the SD card, connects the network, launches MainActivity and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host.mountSdCard();
		Host.connectNetwork(true);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		System.out.println("Server: " + com.garvefen.utils.BabyPainUtils.getServer());
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
