/*
 * Runs firmware upgrades end to end against firmwareServer, which serves a newer image, and the
 * device, which records what it installed. serveANewerFirmware publishes version NEW before each
 * test and keeps the md5 of its zip. firmwarePage logs in and opens the info page, upgrade
 * confirms and opens the progress screen, and endsOnTheFinishScreen checks where progress leads.
 * Tests vary how the device upgrades and what the server does (corrupt zip, no ETag, 304, no
 * answer), and they parse two reply formats.
 */
package com.jaltatia.tpplc;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.ListenerRegistry;
import com.jaltatia.tpplc.core2.OperationResult;
import com.jaltatia.tpplc.net.FirmwareHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareTest extends AppTest {
	static final String NEW = "1.1.0 Build 260101 Rel.2";
	String md5;

	@Before
	public void serveANewerFirmware() throws Exception {
		md5 = firmwareServer.add("TL-WPA4220", "TL-WPA4220 v4", "EU", NEW, "wpa4220v4.bin", "Fixes and improvements.").getString("md5");
		// the firmware folder is named once per process (by the first test's app): share it
		File folder = new File((String) ReflectionHelpers.getStaticField(FirmwareHelper.class, "firmwareDir"));
		// The app keeps zips under its cache's FIRMWARE folder; when that is not already the
		// shared folder, the target is created and a symbolic link to it is made.
		File mine = new File(context.getCacheDir(), "FIRMWARE");
		if (!mine.getCanonicalPath().equals(folder.getCanonicalPath())) {
			Files.createDirectories(folder.toPath());
			Files.createSymbolicLink(mine.toPath(), folder.toPath());
		}
	}

	/** Logs in to the extender: the firmware check after it opens the firmware page over the detail page. */
	FirmwareInfoActivity firmwarePage() {
		tap("TL-WPA4220");
		// Waits until the next started screen is the firmware page, the sign that the firmware
		// check has finished.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && FirmwareInfoActivity.class.getName()
				.equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()), 20);
		Intent intent = next(main);
		// next(main) is taken twice: the firmware intent is kept, and the following started screen
		// must be the detail page.
		assertEquals(DeviceDetailActivity.class.getName(), next(main).getComponent().getClassName());
		return open(Robolectric.buildActivity(FirmwareInfoActivity.class, intent).setup()).get();
	}

	/** Confirms the upgrade and opens its progress screen. */
	FirmwareUpdateActivity upgrade(FirmwareInfoActivity info) {
		info.findViewById(R.id.tv_firmware_update).performClick();
		// The upgrade is confirmed in the dialog before the progress screen's intent is read.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
		return open(Robolectric.buildActivity(FirmwareUpdateActivity.class, next(info)).setup()).get();
	}

	static void endsOnTheFinishScreen(FirmwareUpdateActivity update) {
		assertEquals(FirmwareUpdateFinishActivity.class.getName(), next(update).getComponent().getClassName());
	}

	@Test
	public void anAppPostUpgradeFromDownloadToTheFinishScreen() {
		FirmwareInfoActivity info = firmwarePage();
		assertTrue(texts(info.getWindow().getDecorView()).contains(NEW));
		assertTrue(info.findViewById(R.id.tv_firmware_update_package_size).isShown());
		assertFalse(info.findViewById(R.id.firmware_up_to_date_info_pannel_ll).isShown());
		endsOnTheFinishScreen(upgrade(info));
		// The device now runs NEW and received exactly one image.
		assertEquals(NEW, device.firmwareVer);
		assertEquals("[" + NEW + "]", device.images.toString());
	}

	@Test
	public void aWebFormUpgradeForADeviceWithoutTheAppUpload() {
		device.firmwareUpgrade = 0;
		endsOnTheFinishScreen(upgrade(firmwarePage()));
		assertEquals(NEW, device.firmwareVer);
	}

	@Test
	public void aDeviceThatUpgradesItself() {
		device.firmwareUpgrade = 2;
		FirmwareInfoActivity info = firmwarePage();
		// A self-upgrading device needs no package, so no size is shown and the server sees no
		// download.
		assertFalse(info.findViewById(R.id.tv_firmware_update_package_size).isShown());
		endsOnTheFinishScreen(upgrade(info));
		assertEquals(NEW, device.firmwareVer);
		assertEquals(0, firmwareServer.downloads);
	}

	@Test
	public void theUpToDatePanel() throws Exception {
		device.firmwareVer = NEW;
		detail("TL-WPA4220");
		waitFor(() -> !ListenerRegistry.getInstance().getFirmwareList().isEmpty(), 20);
		// The pause lets background replies post their work before the main looper runs, so a late
		// firmware page would be caught.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Because the device is up to date, the detail page must start nothing.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		FirmwareInfoActivity info = open(Robolectric.buildActivity(FirmwareInfoActivity.class).setup()).get();
		assertTrue(info.findViewById(R.id.firmware_up_to_date_info_pannel_ll).isShown());
		assertFalse(info.findViewById(R.id.tv_firmware_update).isShown());
	}

	@Test
	public void aFirmwareServerThatNeverAnswersDoesNotHoldUpTheLogin() throws Exception {
		// A socket bound to a free port that never accepts: requests connect but get no answer.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			context.getSharedPreferences("tpPLC", Context.MODE_PRIVATE).edit()
					.putString("firmware_list_url", "http://127.0.0.1:" + silent.getLocalPort() + "/list.json").commit();
			// Passes only if login and the detail page finish despite the hanging firmware list.
			detail("TL-WPA4220");
		}
	}

	@Test
	public void aZipWhoseMd5DoesNotMatchFailsTheDownloadAndIsDeleted() {
		firmwareServer.corrupt = true;
		FirmwareUpdateActivity update = upgrade(firmwarePage());
		// The back button shows once the download has failed.
		waitFor(() -> update.findViewById(R.id.comm_topbar_back).isShown(), 30);
		assertEquals(update.getResources().getColor(R.color.common_invalid_text_color),
				((android.widget.TextView) update.findViewById(R.id.firmware_status_text_download)).getCurrentTextColor());
		assertEquals(1, firmwareServer.downloads);
		assertTrue(device.images.isEmpty());
		// The zip is stored under its md5; a mismatch deletes it.
		assertFalse(new File(context.getCacheDir(), "FIRMWARE/" + md5 + ".zip").exists());
	}

	@Test
	public void aDeviceWhoseFunctionListDidNotArriveUpgradesByTheWebForm() {
		FirmwareInfoActivity info = firmwarePage();
		// as when the function list request failed on the network
		((HyFiDevice) ((AppContext) context).getCurrentDevice()).setUpgradeStatus(null);
		// Without the upgrade status the web form is used, and the upgrade still completes.
		endsOnTheFinishScreen(upgrade(info));
		assertEquals(NEW, device.firmwareVer);
	}

	@Test
	public void aZipServedWithoutAnETagIsUpgradedAsWell() {
		firmwareServer.noETag = true;
		endsOnTheFinishScreen(upgrade(firmwarePage()));
		assertEquals(NEW, device.firmwareVer);
	}

	@Test
	public void a304WithTheCachedZipSkipsTheDownload() {
		endsOnTheFinishScreen(upgrade(firmwarePage()));
		// Rolling the version back makes the page offer the same upgrade again.
		device.firmwareVer = "1.0.0 Build 250101 Rel.1";
		FirmwareInfoActivity again = open(Robolectric.buildActivity(FirmwareInfoActivity.class).setup()).get();
		endsOnTheFinishScreen(upgrade(again));
		assertEquals(1, firmwareServer.downloads);
		// The second fetch is answered 304 and the cached zip is installed, so only one download
		// is counted.
		assertEquals(1, firmwareServer.notModified);
	}

	@Test
	public void theOtherFirmwareScreensUpgradeADeviceThatUpgradesItself() {
		device.firmwareUpgrade = 2;
		firmwarePage();
		FirmwareActivity firmware = open(Robolectric.buildActivity(FirmwareActivity.class).setup()).get();
		waitFor(() -> texts(firmware.getWindow().getDecorView()).contains(NEW), 20);
		firmware.findViewById(R.id.firmware_upgrade_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
		Intent intent = next(firmware);
		// This older flow goes to FirmwareUpdatingActivity instead of FirmwareUpdateActivity.
		assertEquals(FirmwareUpdatingActivity.class.getName(), intent.getComponent().getClassName());
		FirmwareUpdatingActivity updating = open(Robolectric.buildActivity(FirmwareUpdatingActivity.class, intent).setup()).get();
		assertEquals(FirmwareUpdateFinishActivity.class.getName(), next(updating).getComponent().getClassName());
		assertEquals(NEW, device.firmwareVer);
	}

	@Test
	public void upgradeRepliesKeepTheirTwoTimesApartAndAFailedProgressNeedsNoData() {
		OperationResult upgrade = OperationResult.parseUpgrade(
				"{\"err_code\":0,\"firmware\":{\"upgrade\":{\"err_code\":0,\"rebootTime\":60,\"upgradeTime\":90}}}");
		// The reply's times are in seconds and are kept in milliseconds: 60 becomes 60000 and 90
		// becomes 90000, each under its own field.
		assertEquals(60000, upgrade.getRebootTime());
		assertEquals(90000, upgrade.getUpgradeTime());
		// A failed progress reply without any other data still parses, as not successful.
		assertFalse(OperationResult.parseProgress("{\"success\":false}").isSuccess());
	}
}
