package com.jaltatia.tpplc.core2;

/**
 * A tab page of the main screen: its index, icon, title and fragment.
 */
public class ProgressState {

	/**
	 * The tab's icon drawable
	 */
	private int iconResId;

	/**
	 * The tab's index
	 */
	private int index;

	/**
	 * The tab's title
	 */
	private String title;

	/**
	 * The tab's page
	 */
	private BaseFragment fragment;

	/**
	 * 是否在执行中
	 */
	private boolean running;

	/**
	 * @return the fragment
	 */
	public BaseFragment getFragment() {
		// The fragment is held by a strong reference.
		return fragment;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @param fragment
	 *            the fragment to set
	 */
	public void setFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param ifRunning
	 *            the isRunning to set
	 */
	public void setRunning(boolean ifRunning) {
		this.running = ifRunning;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param iconResId
	 *            the iconResId to set
	 */
	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the icon drawable
	 */
	public int getIconResId() {
		return iconResId;
	}

}
