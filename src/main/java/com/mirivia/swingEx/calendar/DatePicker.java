/*
 * Combines a formatted date text field with a button that toggles a popup month view; the field's
 * value, a LocalDate or null, holds the picked date. Pressing Enter in the field commits the typed
 * text, and a pick in the month view writes the start of its span back to the field; both then
 * notify registered action listeners with the "selectionChanged" command. The popup and its month
 * view are built only on the first toggle, and after that the mouse handler forwards drags from
 * the button into the month view.
 */
package com.mirivia.swingEx.calendar;

import com.mirivia.utils.DateSpan;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Validator;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.ParseException;
import java.time.LocalDate;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Campo data con un pulsante che apre un calendario a comparsa.
 */
public final class DatePicker extends JComponent {
	private String selectionChangedCommand;
	protected JFormattedTextField dateField;

	private CalendarPopup popup;
	private JButton popupButton;
	private JMonthView monthView;

	private PopupMouseHandler mouseHandler;
	private Validator dateModel = null;

	public DatePicker() {
		this(LocalDate.now());
	}
	private DatePicker(LocalDate date) {
		this(date, null);
	}
	private DatePicker(LocalDate date, Validator validator) {
		this.selectionChangedCommand = "selectionChanged";
		dateModel = null;
		this.dateField = new JFormattedTextField(new DateFormatterFactory());
		this.dateField.setName("dateField");
		this.dateField.setBorder((Border)null);
		this.mouseHandler = new PopupMouseHandler();
		this.popupButton = new JButton();
		this.popupButton.setName("popupButton");
		this.popupButton.setRolloverEnabled(false);
		this.popupButton.addMouseListener(this.mouseHandler);
		this.popupButton.addMouseMotionListener(this.mouseHandler);
		// WHEN_FOCUSED binds VK_ENTER only while the field has focus.
		KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		InputMap fieldInputMap = this.dateField.getInputMap(JComponent.WHEN_FOCUSED);
		fieldInputMap.put(enterKey, "COMMIT_EDIT");
		ActionMap fieldActionMap = this.dateField.getActionMap();
		// commitEdit parses the text into the value, and setting that value again reformats the
		// text in the style that parsed it; a ParseException skips both later steps, so listeners
		// hear only of successful commits.
		fieldActionMap.put("COMMIT_EDIT", new AbstractAction("CommitEditPopup") {
			public final void actionPerformed(ActionEvent event) {
				try {
					dateField.commitEdit();
					dateField.setValue(dateField.getValue());
					fireActionPerformed();
				} catch (ParseException ex) {
					;
				}

			}
		});
		// VK_SPACE is bound on the button so the keyboard can open and close the popup.
		KeyStroke spaceKey = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false);
		InputMap buttonInputMap = this.popupButton.getInputMap(JComponent.WHEN_FOCUSED);
		buttonInputMap.put(spaceKey, "TOGGLE_POPUP");
		ActionMap buttonActionMap = this.popupButton.getActionMap();
		buttonActionMap.put("TOGGLE_POPUP", new AbstractAction("TogglePopup") {
			public final void actionPerformed(ActionEvent event) {
				mouseHandler.togglePopup();
			}
		});
		this.add(this.dateField);
		this.add(this.popupButton);
		// This runs after both children exist because updateUI sets columns, icon and border on
		// them.
		this.updateUI();
		this.dateField.setValue(date);
	}

	/**
	 * Each look-and-feel key falls back to a built-in default: 10 columns, the bundled down-arrow
	 * image, and a gray line border with 3-pixel padding.
	 */
	public final void updateUI() {
		int columns;
		// UIManager.getInt restituisce 0 se la chiave non e' definita
		if ((columns = UIManager.getInt("JDatePicker.numColumns")) <= 0) {
			columns = 10;
		}
		this.dateField.setColumns(columns);
		Object uiValue;
		if ((uiValue = UIManager.getIcon("JDatePicker.arrowDown.image")) == null) {
			uiValue = new ImageIcon(ResourceHandler.Img.IMG_DOWN.getImage());
		}
		this.popupButton.setIcon((Icon)uiValue);
		if ((uiValue = UIManager.getBorder("JDatePicker.border")) == null) {
			uiValue = BorderFactory.createCompoundBorder(LineBorder.createGrayLineBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3));
		}
		this.dateField.setBorder((Border)uiValue);
	}

	public final void setDate(LocalDate date) {
		this.dateField.setValue(date);
	}

	public final LocalDate getDate() {
		return (LocalDate)this.dateField.getValue();
	}

	/**
	 * The field and button follow the component's enabled flag, and nothing is propagated when the
	 * state is unchanged.
	 */
	public final void setEnabled(boolean enabled) {
		if (this.isEnabled() != enabled) {
			super.setEnabled(enabled);
			this.dateField.setEnabled(enabled);
			this.popupButton.setEnabled(enabled);
		}
	}

	public final void addActionListener(ActionListener listener) {
		this.listenerList.add(ActionListener.class, listener);
	}


	/**
	 * Swing's listener list stores class/listener pairs, so the walk starts at length - 2 and
	 * steps by 2, calling the most recently added listeners first; the event is built once, and
	 * only if an ActionListener is present.
	 */
	protected final void fireActionPerformed() {
		ActionEvent event = null;
		Object[] listeners;
		int i = (listeners = this.listenerList.getListenerList()).length - 2;

		while(i >= 0) {
			if (listeners[i] == ActionListener.class) {
				if (event == null) {
					event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, this.selectionChangedCommand);
				}

				((ActionListener)listeners[i + 1]).actionPerformed(event);
			}

			i -= 2;
		}

	}

	/**
	 * The button is always 20 pixels wide at the right edge and the field takes the rest. For
	 * example, a width of 120 with no insets gives a 100-pixel field and a button starting at
	 * x = 100.
	 */
	public final void doLayout() {
		int width = this.getWidth();
		int height = this.getHeight();
		Insets insets = this.getInsets();
		this.dateField.setBounds(insets.left, insets.top, width - 20 - insets.left - insets.right, height - insets.top - insets.bottom);
		this.popupButton.setBounds(width - 20 - insets.right, insets.top, 20, height - insets.top - insets.bottom);
	}

	public final Dimension getMinimumSize() {
		return this.getPreferredSize();
	}

	/**
	 * Width is the field's width plus the button's width plus the left and right insets; height is
	 * the field's height plus the top and bottom insets.
	 */
	public final Dimension getPreferredSize() {
		Dimension fieldSize = this.dateField.getPreferredSize();
		Dimension size = fieldSize;
		fieldSize.width += this.popupButton.getPreferredSize().width;
		Insets insets = this.getInsets();
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;
		return size;
	}

	/**
	 * A popup menu which shows a {@link JMonthView} component.
	 *
	 */
	final class CalendarPopup extends JPopupMenu implements ActionListener {
		private DatePicker owner;

		public CalendarPopup() {
			super();
			this.owner = DatePicker.this;
			// The month view is created with the picker's dateModel and stored on the picker, so
			// togglePopup and the mouse handler can reach it.
			DatePicker.this.monthView = new JMonthView(LocalDate.now(), DatePicker.this.dateModel);
			DatePicker.this.monthView.addActionListener(this);
			this.add(DatePicker.this.monthView);
		}

		/**
		 * Called by the month view; only the start of the selected span is used, so a multi-day
		 * span sets the field to its first day.
		 */
		public final void actionPerformed(ActionEvent event) {
			DateSpan span = this.owner.monthView.getSelectedSpan();
			this.owner.dateField.setValue(span.getStart());
			this.owner.popup.setVisible(false);
			this.owner.fireActionPerformed();
		}
	}

	/**
	 * The MouseHandler responsible for showing the popup.
	 *
	 */
	final class PopupMouseHandler implements MouseListener, MouseMotionListener {
		/**
		 * Set while the mouse is dragged after a press on the button, so the release is also
		 * forwarded to the month view.
		 */
		private boolean dragged;
		private DatePicker owner;

		private PopupMouseHandler() {
			this.owner = DatePicker.this;
			this.dragged = false;
		}

		public final void mouseClicked(MouseEvent event) {
		}

		/**
		 * A valid pending edit is committed first so the popup opens on the typed date rather than
		 * the last committed one; invalid text is left as it is.
		 */
		public final void mousePressed(MouseEvent event) {
			if (this.owner.isEnabled()) {
				if (this.owner.dateField.isEditValid()) {
					try {
						this.owner.dateField.commitEdit();
					} catch (ParseException ex) {
						;
					}
				}

				this.togglePopup();
			}
		}

		public final void mouseReleased(MouseEvent event) {
			if (this.dragged) {
				// Coordinates are converted from the button's space to the month view's, so
				// pressing on the button, dragging over the calendar and releasing there acts on
				// the calendar.
				MouseEvent converted = SwingUtilities.convertMouseEvent(this.owner.popupButton, event, this.owner.monthView);
				this.owner.monthView.dispatchEvent(converted);
				this.dragged = false;
			}

		}

		public final void mouseEntered(MouseEvent event) {
		}

		public final void mouseExited(MouseEvent event) {
		}

		public final void mouseDragged(MouseEvent event) {
			this.dragged = true;
			if (this.owner.popup.isShowing()) {
				MouseEvent converted = SwingUtilities.convertMouseEvent(this.owner.popupButton, event, this.owner.monthView);
				this.owner.monthView.dispatchEvent(converted);
			}
		}

		public final void mouseMoved(MouseEvent event) {
		}


		/**
		 * Before showing, the month view is synced to the field: a non-null date becomes a one-day
		 * selected span and sets the displayed month, while a null value displays today and leaves
		 * the selection unchanged.
		 */
		public final void togglePopup() {
			if (this.owner.popup == null) {
				this.owner.popup = this.owner.new CalendarPopup();
			}
			if (!this.owner.popup.isVisible()) {
				if (this.owner.dateField.getValue() != null) {
					LocalDate value = (LocalDate)this.owner.dateField.getValue();
					DateSpan span = new DateSpan(value, value);
					this.owner.monthView.setSelectedSpan(span);
					this.owner.monthView.setDisplayedDate(value);
				} else {
					this.owner.monthView.setDisplayedDate(LocalDate.now());
				}
				// The popup opens at x 0 and y equal to the picker's height, directly below its
				// bottom-left corner.
				this.owner.popup.show(this.owner, 0, this.owner.getHeight());
			} else {
				this.owner.popup.setVisible(false);
			}
			return;
		}
	}
}
