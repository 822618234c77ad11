package com.jaltatia.tpplc;

import com.shizhefei.view.indicator.IndicatorViewPager;
import com.jaltatia.tpplc.core2.ProgressState;

import java.util.HashMap;
import java.util.Map;

/**
 * A base activity holding multiple pages.
 *
 */
public class PageHolderFragment extends BaseActivity {

    /**
     * The page indicator.
     */
	protected IndicatorViewPager indicator;
    private HashMap<String, ProgressState> pages;

    /**
     * Get page by index.
     */
    public ProgressState getPage(int i) {
        // Pages are keyed by the decimal string of getIndex(), so getPage(i) finds a page
        // only when its index equals i.
        return pages == null ? null : pages.get("" + i);
    }

    /**
     * Get the map of whole pages.
     */
    public Map<String, ProgressState> getPages() {
        // Returns the map itself, so changes made by callers affect the held pages.
        return pages;
    }

    /**
     * Add a page to the list.
     */
    public boolean addPage(ProgressState state) {
        if(state == null) {
            return false;
        }
        if(pages == null) {
            pages = new HashMap<String, ProgressState>();
        }
        // A page with the same index replaces the earlier one.
        pages.put("" + state.getIndex(), state);
        return true;
    }
}
