package com.mirivia.swingEx;

import com.mirivia.utils.SystemHelper;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * A threaded task is composed of two parts: A sub-thread and a runnable to be
 * executed by the Swing Dispatch Thread. The first part executes your
 * time consuming code (doInBackground). The second part restores the
 * given component when the first part has finished its job or encounters an
 * error.
 * 
 * You can start the single threaded task with the start method.
 * Notes: This class is only suitable for GUI event triggered tasks. It starts a
 * transient thread when the start method is called. (No initialization phase)
 */
public abstract class ThreadedTask {
	final static class ThreadHolder {
		private Thread thread;

		ThreadHolder(Thread thread) {
			this.thread = thread;
		}

		final synchronized Thread getThread() {
			return this.thread;
		}

		final synchronized void clear() {
			this.thread = null;
		}
	}

	private Component component;

	private ThreadHolder worker;

	public ThreadedTask(Component modDisableComponent) {
		
		this.component = modDisableComponent;
		Runnable terminate = () -> {
			if (component != null) {
				component.setEnabled(true);
				component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				component.requestFocus();
			}
		};
		Runnable action = () -> {
			try {
				doInBackground();
			} catch (Throwable t) {
				SystemHelper.logException(t);
			} finally {
				worker.clear();
				// inserimento nella swing dispatch thread
				SwingUtilities.invokeLater(terminate);
			}
		};

		worker = new ThreadHolder(new Thread(action));
	}

	public abstract void doInBackground();

	public final void start() {
		synchronized (worker) {
			Thread currentThread = worker.getThread();
			if (currentThread != null && currentThread.getState() == Thread.State.NEW) {
				if (component != null) {
					component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					component.setEnabled(false);
				}
				currentThread.start();
			}
		}
	}
}
