/*
 * Abstract navigation strip with first, previous, next and last buttons around a centre component
 * that the subclass supplies. init must run before use. It creates the buttons, wires each click
 * to the matching on-method with the event's modifier keys, adds the centre and the buttons, and
 * sets the icons. Subclasses notify listeners, held in one EventListenerList, through
 * fireStateChanged and fireActionPerformed. Layout, sizing and enabling call createCenter each
 * time, so it must return the same added instance on every call.
 */
package com.mirivia.swingEx;

import com.mirivia.utils.ResourceHandler;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public abstract class NavigationBar extends JComponent {
	
	private JButton prevButton;
	private JButton nextButton;
	private JButton firstButton;
	private JButton lastButton;

	private boolean isVertical;
	private int size;
	
	/** Only one <code>ChangeEvent</code> is needed per instance */
	private ChangeEvent changeEvent = null;
	/** The list of registered listeners */
	private final EventListenerList listenerList = new EventListenerList();

	protected final void init(boolean vertical) {
		isVertical = vertical;
		// Each button cell is 20 pixels wide on vertical bars and 28 on horizontal ones; doLayout
		// and getPreferredSize both use this width.
		size = isVertical ? 20 : 28;

		// The actions have empty text, so the buttons show only the icons that updateUI sets.
		prevButton = new JButton(new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrev(e.getModifiers());
			}
		});
		prevButton.setName("prevButton");

		nextButton = new JButton(new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				onNext(e.getModifiers());
			}
		});
		nextButton.setName("nextButton");

		firstButton = new JButton(new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onFirst(e.getModifiers());
			}
		});
		firstButton.setName("firstButton");

		lastButton = new JButton(new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				onLast(e.getModifiers());
			}
		});
		lastButton.setName("lastButton");

		JComponent center = createCenter();
		center.setBorder(null);

		add(center);
		this.add(prevButton);
		this.add(nextButton);
		this.add(firstButton);
		this.add(lastButton);

		// This runs last because updateUI needs the buttons and the isVertical flag set above.
		updateUI();
	}

	protected final void fireActionPerformed(String command) {
		ActionEvent e = null;
		Object[] listeners = this.listenerList.getListenerList();

		// EventListenerList stores class and listener pairs, so the walk steps by two from the end
		// and notifies the most recently added listener first. The event is built only if an
		// ActionListener is present.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				if (e == null)
					e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
				((ActionListener) listeners[i + 1]).actionPerformed(e);
			}
		}
	}

	/**
	 * Adds a <code>ChangeListener</code> to this component.
	 * 
	 * @param l
	 *          the <code>ChangeListener</code> to be added
	 */
	public final void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	/**
	 * Runs each <code>ChangeListener</code>'s <code>stateChanged</code> method.
	 * 
	 * @see EventListenerList
	 */
	protected final void fireStateChanged() {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				// One ChangeEvent is created on first use and then reused, since its only state is
				// the source.
				if (changeEvent == null) {
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	protected abstract JComponent createCenter();

	protected abstract void onNext(int modifiers);

	protected abstract void onPrev(int modifiers);

	protected abstract void onFirst(int modifiers);

	protected abstract void onLast(int modifiers);

	/**
	 * init must have run first, because this sets icons on the four buttons. The UIManager key
	 * ends in S for vertical bars and L for horizontal ones, with bundled images as the fallback.
	 */
	public void updateUI() {
		Icon icon = UIManager.getIcon("AbstractIncCtrl.prevBtn.image" + (isVertical ? "S" : "L"));
		if (icon == null)
			icon = new ImageIcon(isVertical ? ResourceHandler.Img.IMG_SB_S.getImage() : ResourceHandler.Img.IMG_SB.getImage());
		prevButton.setIcon(icon);
		icon = UIManager.getIcon("AbstractIncCtrl.nextBtn.image" + (isVertical ? "S" : "L"));
		if (icon == null)
			icon = new ImageIcon(isVertical ? ResourceHandler.Img.IMG_SF_S.getImage() : ResourceHandler.Img.IMG_SF.getImage());
		nextButton.setIcon(icon);
		icon = UIManager.getIcon("AbstractIncCtrl.firstBtn.image" + (isVertical ? "S" : "L"));
		if (icon == null)
			icon = new ImageIcon(isVertical ? ResourceHandler.Img.IMG_RW_S.getImage() : ResourceHandler.Img.IMG_RW.getImage());
		firstButton.setIcon(icon);
		icon = UIManager.getIcon("AbstractIncCtrl.lastBtn.image" + (isVertical ? "S" : "L"));
		if (icon == null)
			icon = new ImageIcon(isVertical ? ResourceHandler.Img.IMG_FF_S.getImage() : ResourceHandler.Img.IMG_FF.getImage());
		lastButton.setIcon(icon);
	}

	public void setEnabled(boolean enabled) {
		// The method returns early when the state is unchanged, so the centre and buttons are
		// touched only on a real change.
		if (this.isEnabled() == enabled)
			return;

		super.setEnabled(enabled);
		JComponent center = createCenter();
		center.setEnabled(enabled);

		prevButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		firstButton.setEnabled(enabled);
		lastButton.setEnabled(enabled);
	}

	public void doLayout() {

		JComponent center = createCenter();
		int width = this.getWidth();
		int height = this.getHeight();
		Insets insets = this.getInsets();
		int top = insets.top;

		// From the left, first and prev take one cell each, the centre takes the width minus four
		// cells, and next and last take the final two. At width 200 on a horizontal bar that gives
		// first at 0, prev at 28, the centre from 56 to 144, next at 144 and last at 172.
		firstButton.setBounds(insets.left, top, size, height);
		prevButton.setBounds(size + insets.left, top, size, height);
		center.setBounds(2 * size + insets.left, top, width - 4*size, height);
		nextButton.setBounds(width - 2 * size + insets.left, top, size, height);
		lastButton.setBounds(width - size + insets.left, top, size, height);
	}

	public Dimension getMinimumSize() {
		return this.getPreferredSize();
	}

	public Dimension getPreferredSize() {
		JComponent center = createCenter();
		Dimension dim = center.getPreferredSize();
		// The preferred width is the centre's plus four cells and the horizontal insets. The
		// height is the centre's plus the vertical insets. With no insets, a 100x24 centre on a
		// horizontal bar gives 212x24.
		dim.width += 4 * size;
		Insets insets = this.getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom;
		return dim;
	}
}
