package com.jaltatia.tpplc.core2;

/**
 * 类描述: 进度状态<br/>
 */
public class ProgressState {

	/**
	 * 当前进度
	 */
	private int progress;

	/**
	 * 最大进度
	 */
	private int maxProgress;

	/**
	 * 进度标题
	 */
	private String title;

	/**
	 * 利用的回调
	 */
	private BaseFragment callback;

	/**
	 * 是否在执行中
	 */
	private boolean running;

	/**
	 * @return the callback
	 */
	public BaseFragment getCallback() {
		// Progress is not clamped to maxProgress. The fragment callback is held by a strong
		// reference.
		return callback;
	}

	/**
	 * @param maxProgress the maxProgress to set
	 */
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	/**
	 * @param callback
	 *            the callback to set
	 */
	public void setCallback(BaseFragment callback) {
		this.callback = callback;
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
	 * @return 最大进度
	 */
	public int getMaxProgress() {
		return maxProgress;
	}

	/**
	 * @param progress
	 *            the progress to set
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * @return 进度标题
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return 当前进度
	 */
	public int getProgress() {
		return progress;
	}

}
