package com.lorvetro.android.findbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import standin.StandIns;

/** The update check against the update server. */
public class UpdateTest extends AppTest {

	/** Starts with no version file fetched before: the start fetches it and reads it. */
	private void startWith(Path updates) throws Exception {
		StandIns.update(updates);
		// delete() returns false when the file is missing, so the first run needs no cached file.
		new File(Environment.getExternalStorageDirectory(), "BRadarversion.xml").delete();
		start();
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// /sdcard is a real folder on the machine running the test. Removing the old apk makes the
		// final byte comparison prove a fresh download.
		new File("/sdcard").mkdirs();
		new File("/sdcard/BookRadar.apk").delete();
		startWith(StandIns.STUBS.resolve("update"));
		AlertDialog offer = dialog("发现新版本");
		// While the update offer is up, the welcome dialog is not shown. notNowGoesOnToTheTips
		// shows it comes after the offer.
		assertNull(dialog("欢迎使用"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// The install intent is not yet started right after the click, so the test polls for it.
		// The one-slot array carries the intent out of the lambda, which can only capture
		// effectively final locals.
		waitFor(() -> (install[0] = shadowOf((Activity) app).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("file:///sdcard/BookRadar.apk", install[0].getDataString());
		assertArrayEquals(Files.readAllBytes(StandIns.STUBS.resolve("update/BookRadar.apk")),
				Files.readAllBytes(new File("/sdcard/BookRadar.apk").toPath()));
	}

	@Test
	public void notNowGoesOnToTheTips() throws Exception {
		startWith(StandIns.STUBS.resolve("update"));
		dialog("发现新版本").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertNotNull(dialog("欢迎使用"));
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		Path updates = Files.createTempDirectory("updates");
		// A version.xml with Versions 1 makes no offer appear, and the start goes straight to the
		// welcome dialog.
		Files.write(updates.resolve("version.xml"), "<update><Versions>1</Versions></update>".getBytes());
		startWith(updates);
		assertNull(dialog("发现新版本"));
		assertNotNull(dialog("欢迎使用"));
	}
}
