package com.jaltatia.tpplc;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaltatia.tpplc.core2.Device;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class DevicesTest extends AppTest {

	/** What the Devices tab's rows show. */
	static List<String> rows(MainActivity2 main) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.device_list)).getRefreshableView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Device) {
				rows.add(texts(list.getAdapter().getView(i, null, list)).toString());
			}
		}
		return rows;
	}

	@Test
	public void listsTheExtenderThenItsAdapters() {
		MainActivity2 main = launch().get();
		// names come with the device list; the next scan (every 15 s) shows the extender's
		waitFor(() -> rows(main).toString().contains("Living room"), 40);
		assertEquals("[[Living room, TL-WPA4220], [Bedroom, TL-PA7017], [Office, TL-PA4010]]", rows(main).toString());
	}
}
