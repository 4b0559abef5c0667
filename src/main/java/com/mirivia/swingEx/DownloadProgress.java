package com.mirivia.swingEx;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * A ProgressMonitor that keeps its current value, so work can be counted in steps.
 */
public class DownloadProgress extends ProgressMonitor {
	private int progress;

	public DownloadProgress(Component owner, Object message, String note, int min, int max) {
		super(owner, message, note, min, max);
		progress = min;
	}

	@Override
	public void setProgress(int nv) {
		progress = nv;
		super.setProgress(nv);
	}

	public final int getProgress() {
		return progress;
	}

	/** Moves the progress on by the given amount. */
	public final void advance(int amount) {
		setProgress(progress + amount);
	}
}
