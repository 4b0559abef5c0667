/*
 * Logs uncaught exceptions through SystemHelper; install() runs on the Swing event thread via
 * invokeAndWait, so the handler attaches to that thread only.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.utils.SystemHelper;

import javax.swing.SwingUtilities;

public final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static void install() throws Exception {
		SwingUtilities.invokeAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler()));
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable exception) {
		SystemHelper.logException(exception);
	}
}
