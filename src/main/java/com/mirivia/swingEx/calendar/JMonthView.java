package com.mirivia.swingEx.calendar;

import com.mirivia.utils.DateSpan;
import com.mirivia.utils.Validator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Calendario di un mese: una riga con il mese e le frecce per cambiarlo, i nomi dei giorni e sei
 * settimane. Un clic sceglie un giorno, un trascinamento un intervallo; al rilascio avvisa i
 * listener. Con un Validator non valido la scelta non cambia.
 */
public final class JMonthView extends JComponent {
	private LocalDate firstOfMonth;
	private DateSpan selection;
	private LocalDate anchor;
	private final Validator validator;
	private final DayOfWeek firstDay = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();

	public JMonthView(LocalDate date, Validator validator) {
		this.validator = validator;
		setDisplayedDate(date);
		setOpaque(true);
		setBackground(UIManager.getColor("List.background"));
		setForeground(UIManager.getColor("List.foreground"));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int row = e.getY() / cellHeight(), col = e.getX() / cellWidth();
				if (row == 0) {
					// The arrows take the first and the last cell of the title row.
					if (col == 0)
						setDisplayedDate(firstOfMonth.minusMonths(1));
					else if (col == 6)
						setDisplayedDate(firstOfMonth.plusMonths(1));
					return;
				}
				anchor = dayAt(e.getX(), e.getY());
				select(anchor, anchor);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				LocalDate day = dayAt(e.getX(), e.getY());
				if (day == null)
					return;
				// A drag started on the picker's button has no anchor yet.
				if (anchor == null)
					anchor = day;
				select(anchor, day);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// No anchor: a click on the title or on the names of the days.
				if (anchor == null)
					return;
				anchor = null;
				if (selection != null && (validator == null || validator.isValid()))
					fireActionPerformed();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public final void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	private void fireActionPerformed() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selectionChanged");
		for (ActionListener listener : listenerList.getListeners(ActionListener.class))
			listener.actionPerformed(event);
	}

	public final DateSpan getSelectedSpan() {
		return selection;
	}

	public final void setSelectedSpan(DateSpan span) {
		selection = span;
		repaint();
	}

	/** Shows the month of date. */
	public final void setDisplayedDate(LocalDate date) {
		firstOfMonth = date.withDayOfMonth(1);
		repaint();
	}

	private void select(LocalDate from, LocalDate to) {
		if (from == null || to == null || (validator != null && !validator.isValid()))
			return;
		setSelectedSpan(from.isAfter(to) ? new DateSpan(to, from) : new DateSpan(from, to));
	}

	/** The first day shown: the start of the week holding the first of the month. */
	private LocalDate firstShown() {
		int offset = (firstOfMonth.getDayOfWeek().getValue() - firstDay.getValue() + 7) % 7;
		return firstOfMonth.minusDays(offset);
	}

	/** The day under a point, null outside the weeks. */
	private LocalDate dayAt(int x, int y) {
		int row = y / cellHeight() - 2, col = x / cellWidth();
		if (row < 0 || row > 5 || col < 0 || col > 6 || x < 0 || y < 0)
			return null;
		return firstShown().plusDays(row * 7 + col);
	}

	private int cellWidth() {
		return getFontMetrics(getFont()).stringWidth("000") + 6;
	}

	private int cellHeight() {
		return getFontMetrics(getFont()).getHeight() + 4;
	}

	@Override
	public Dimension getPreferredSize() {
		// The title, the names of the days and six weeks.
		return new Dimension(7 * cellWidth(), 8 * cellHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = cellWidth(), h = cellHeight();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		int base = (h + fm.getAscent() - fm.getDescent()) / 2;
		g.setColor(getForeground());
		String title = firstOfMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy"));
		g.drawString(title, (7 * w - fm.stringWidth(title)) / 2, base);
		g.drawString("<", (w - fm.stringWidth("<")) / 2, base);
		g.drawString(">", 6 * w + (w - fm.stringWidth(">")) / 2, base);
		for (int col = 0; col < 7; col++) {
			String name = firstDay.plus(col).getDisplayName(TextStyle.SHORT, Locale.getDefault());
			name = name.substring(0, Math.min(2, name.length()));
			g.drawString(name, col * w + (w - fm.stringWidth(name)) / 2, h + base);
		}
		LocalDate day = firstShown();
		for (int i = 0; i < 42; i++, day = day.plusDays(1)) {
			int x = i % 7 * w, y = (i / 7 + 2) * h;
			if (selection != null && selection.contains(day)) {
				g.setColor(UIManager.getColor("List.selectionBackground"));
				g.fillRect(x, y, w, h);
			}
			// Days of the months before and after are greyed.
			g.setColor(day.getMonth() != firstOfMonth.getMonth() ? Color.GRAY
					: selection != null && selection.contains(day) ? UIManager.getColor("List.selectionForeground") : getForeground());
			String text = Integer.toString(day.getDayOfMonth());
			g.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + base);
		}
	}
}
