/*
 * Drives the extender's Wi-Fi schedule screens under Robolectric and checks both what the screens
 * show and what the test's device ends up holding. schedule() walks the detail, Wi-Fi settings and
 * schedule screens in turn, each built from the intent the previous one started, and returns only
 * once the list has one row per device entry. weekdayEntry() must run before schedule() so that
 * the seeded entry is loaded. save() fills the edit screen and taps Done, and entry() reads back
 * the device's first entry, which most assertions use.
 */
package com.jaltatia.tpplc;

import android.widget.CheckBox;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaltatia.tpplc.widget.SlipButton;
import com.jaltatia.tpplc.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScheduleTest extends AppTest {

	/** The extender's Wi-Fi schedule, opened from its Wi-Fi settings, with OneMesh off. */
	WifiScheduleActivity schedule() throws Exception {
		device.meshEnabled = false;
		DeviceDetailActivity detail = detail("TL-WPA4220");
		detail.findViewById(R.id.device_wifi_settings_panel).performClick();
		WifiSettingsActivity settings = open(Robolectric.buildActivity(WifiSettingsActivity.class, next(detail)).setup()).get();
		settings.findViewById(R.id.wifi_setting_main_schedule_panel).performClick();
		WifiScheduleActivity schedule = open(Robolectric.buildActivity(WifiScheduleActivity.class, next(settings)).setup()).get();
		// Entries reach the list from the device after setup, so without this wait a test could
		// read an empty list; with no device entries the condition holds at once.
		waitFor(() -> rows(schedule).size() == device.schedule.optJSONArray("entries").length(), 10);
		return schedule;
	}

	/** One 01:00-06:00 entry on weekdays, as the device holds it. */
	void weekdayEntry() throws Exception {
		// Index 7 is the device's own index, which an edit must send back unchanged. weekmap 62 is
		// bits 1 to 5 with Sunday as bit 0: 2+4+8+16+32, Monday to Friday.
		device.schedule.put("entries", new JSONArray().put(new JSONObject("{index:7,enabled:1,stime:1,etime:6,weekmap:62}")));
	}

	static ListView list(WifiScheduleActivity schedule) {
		// The pull-to-refresh widget wraps the ListView that holds the rows, and
		// getRefreshableView returns that inner list.
		return ((PullToRefreshListView) schedule.findViewById(R.id.wifi_schedule_list)).getRefreshableView();
	}

	static List<String> rows(WifiScheduleActivity schedule) {
		List<String> rows = new ArrayList<String>();
		ListView list = list(schedule);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through the adapter with no recycled view, so rows not yet laid
			// out are read too; each row's texts are kept as one string.
			rows.add(texts(list.getAdapter().getView(i, null, list)).toString());
		}
		return rows;
	}

	/** Sets the edit screen's hours and weekdays (Sunday first) and taps Done. */
	static void save(WifiScheduleEditActivity edit, int start, int end, int... days) {
		((WheelView) edit.findViewById(R.id.start_time_wheel)).setCurrentItem(start);
		((WheelView) edit.findViewById(R.id.end_time_wheel)).setCurrentItem(end - 1);
		// The end wheel's item i stands for hour i+1, so end hour 6 is item 5. boxes runs Sunday=0
		// to Saturday=6, the same order as the weekmap bits.
		int[] boxes = {R.id.date_sunday, R.id.date_monday, R.id.date_tuesday, R.id.date_wednesday, R.id.date_thursday,
				R.id.date_friday, R.id.date_saturday};
		// Boxes are only ever checked, never cleared, so passing no days keeps whatever weekdays
		// the screen already shows.
		for (int day : days) {
			((CheckBox) edit.findViewById(boxes[day])).setChecked(true);
		}
		edit.findViewById(R.id.comm_topbar_done).performClick();
	}

	JSONObject entry() throws Exception {
		return device.schedule.getJSONArray("entries").getJSONObject(0);
	}

	@Test
	public void addAWeekdayEntry() throws Exception {
		WifiScheduleActivity schedule = schedule();
		schedule.findViewById(R.id.schedule_add).performClick();
		WifiScheduleEditActivity edit = open(Robolectric.buildActivity(WifiScheduleEditActivity.class, next(schedule)).setup()).get();
		save(edit, 1, 6, 1, 2, 3, 4, 5);
		waitFor(edit::isFinishing, 10);
		// Days 1 to 5 give weekmap 62, and wheel item 5 gives etime 6; the new entry carries the
		// index 0 that the device assigned.
		assertEquals("{\"enabled\":1,\"stime\":1,\"etime\":6,\"weekmap\":62,\"index\":0}", entry().toString());
	}

	@Test
	public void startMustBeBeforeEnd() throws Exception {
		WifiScheduleActivity schedule = schedule();
		schedule.findViewById(R.id.schedule_add).performClick();
		WifiScheduleEditActivity edit = open(Robolectric.buildActivity(WifiScheduleEditActivity.class, next(schedule)).setup()).get();
		// Requests are counted before Done so the test can prove that the 23:00-06:00 range was
		// refused on the screen: a toast appears and no request reaches the device.
		int before = device.requests.size();
		save(edit, 23, 6, 1);
		assertEquals(edit.getString(R.string.error_start_end_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(before, device.requests.size());
	}

	@Test
	public void editAnEntryAndItsWeekdaysShowAsSent() throws Exception {
		weekdayEntry();
		WifiScheduleActivity schedule = schedule();
		// The seeded weekmap 62 shows as Monday to Friday, which confirms the bit order that
		// save() relies on.
		assertEquals("[[01:00--06:00, Mon/Tue/Wed/Thu/Fri]]", rows(schedule).toString());
		list(schedule).performItemClick(null, 0, 0);
		WifiScheduleEditActivity edit = open(Robolectric.buildActivity(WifiScheduleEditActivity.class, next(schedule)).setup()).get();
		// No days are passed, so the seeded weekdays stay ticked and only the start hour moves
		// from 1 to 2.
		save(edit, 2, 6);
		waitFor(edit::isFinishing, 10);
		assertEquals(2, entry().getInt("stime"));
		// Index 7 survives, which shows the edit replaced the entry rather than adding a new one.
		assertEquals(7, entry().getInt("index"));
	}

	@Test
	public void switchOneEntryOff() throws Exception {
		weekdayEntry();
		WifiScheduleActivity schedule = schedule();
		ListView list = list(schedule);
		// getChildAt needs rows that are actually laid out, unlike the adapter-built rows of
		// rows(), hence this wait.
		waitFor(() -> list.getChildCount() > 0, 5);
		list.getChildAt(0).findViewById(R.id.entry_enable).performClick();
		waitFor(() -> device.schedule.optJSONArray("entries").optJSONObject(0).optInt("enabled") == 0, 10);
	}

	@Test
	public void theWholeScheduleOffThenOn() throws Exception {
		WifiScheduleActivity schedule = schedule();
		SlipButton control = (SlipButton) schedule.findViewById(R.id.wifi_schedule_control);
		// The whole-schedule switch starts on, and each tap is followed by a wait on the device's
		// enabled value rather than on the screen.
		assertTrue(control.isChecked());
		control.performClick();
		waitFor(() -> device.schedule.optInt("enabled") == 0, 10);
		control.performClick();
		waitFor(() -> device.schedule.optInt("enabled") == 1, 10);
	}

	@Test
	public void deleteTheCheckedEntryAndTheEmptyViewShows() throws Exception {
		weekdayEntry();
		WifiScheduleActivity schedule = schedule();
		schedule.findViewById(R.id.comm_topbar_edit).performClick();
		// In edit mode a row tap marks the row for deletion instead of opening the edit screen, so
		// the delete button has an entry to remove.
		list(schedule).performItemClick(null, 0, 0);
		schedule.findViewById(R.id.wifi_schedule_delete).performClick();
		waitFor(() -> device.schedule.optJSONArray("entries").length() == 0, 10);
		// The empty view is waited for on its own, because it shows only after the list has taken
		// in the now empty schedule.
		waitFor(() -> schedule.findViewById(R.id.wifi_schedule_empty_view).isShown(), 10);
	}

	@Test
	public void editModeEndsWhenTheScreenComesBack() throws Exception {
		weekdayEntry();
		WifiScheduleActivity schedule = schedule();
		schedule.findViewById(R.id.comm_topbar_edit).performClick();
		assertTrue(schedule.findViewById(R.id.wifi_schedule_bottom_panel).isShown());
		// Calling onResume directly stands for returning to the screen. It must hide the edit
		// panel and make row taps open the edit screen again, which the class of the next started
		// intent confirms.
		schedule.onResume();
		assertFalse(schedule.findViewById(R.id.wifi_schedule_bottom_panel).isShown());
		list(schedule).performItemClick(null, 0, 0);
		assertEquals(WifiScheduleEditActivity.class.getName(), next(schedule).getComponent().getClassName());
	}
}
