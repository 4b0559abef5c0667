package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.dialogs.Commitable;

import javax.swing.JPanel;

/**
 * View of a document in a DocumentTabs page: D is the document, E the kind of the updates the
 * document sends to its view.
 */
public abstract class ModelPanel<D extends Document2, E extends Enum<E>> extends JPanel implements Commitable {

	/** Set by the DocumentType that creates the view. */
	protected D model;

	public final D getDoc() {
		return model;
	}

	/**
	 * Called before the document is saved or closed, or its page left; the view always shows its
	 * document, so only a commit can fail.
	 */
	@Override
	public boolean tryCommit(boolean commit) {
		return !commit || validate2();
	}

	/** @return false if the view holds edits that cannot go into the document yet. */
	public abstract boolean validate2();

	/**
	 * Called by the document for each change the view must show; msg is null once the view is
	 * created.
	 */
	public abstract void onDocUpdate(Enum<E> msg, Object... args);
}
