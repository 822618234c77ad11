package com.jaltatia.tpplc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's driver (not a test): the host's part only. It starts the stand-in device,
 * reports Wi-Fi connected to it, opens the launcher intent, waits for the device list, prints
 * what the screen shows and saves target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Activity main = launch().get();
		try {
			// Waits up to 40 seconds for a TextView showing "Living room". A timeout is caught
			// below, so the screen is still printed and saved.
			waitFor(() -> texts(main.getWindow().getDecorView()).contains("Living room"), 40);
		} catch (AssertionError e) {
			System.out.println("The device list did not fill in time.");
		}
		System.out.println("Screen: " + main.getClass().getSimpleName() + " " + texts(main.getWindow().getDecorView()));
		screenshot(main, new File("target/screenshot.png"));
	}

	static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// After setup the decor view has its laid-out size. The native graphics mode is what makes
		// drawing into the bitmap produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws. PNG is lossless, so
		// the quality of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
