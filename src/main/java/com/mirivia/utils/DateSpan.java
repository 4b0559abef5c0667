/*
 * Holds an inclusive range between two LocalDate bounds that is validated once at construction and
 * then only read. Equal bounds form a one-day span, and equals and hashCode both use the same two
 * fields.
 */
package com.mirivia.utils;

import java.time.LocalDate;
import java.util.Objects;

/** <h3>This object represents a date span.</h3><br> Both the start and the end
 * date are included.
 *
 */
public final class DateSpan {
	
	private LocalDate	start;
	private LocalDate	end;
        
    public DateSpan(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
        // A start later than the end is rejected, while equal bounds are accepted.
        if (this.start.isAfter(this.end)) {
             throw new IllegalArgumentException("Start date must be before end date");
        }
    }

	public DateSpan(DateSpan span) {
		this(span.start, span.end);			
	}

	public final LocalDate getStart() {
		return start;
	}

	public final LocalDate getEnd() {
		return end;
	}

	/**
	 * Both bounds count as inside: for a span from the 1st to the 10th, the 10th is neither before
	 * start nor after end, so this returns true.
	 */
	public final boolean contains(LocalDate date) {
		return !(date.isBefore(start) || date.isAfter(end));
	}

	@Override
	public final int hashCode() {
		int hash = 3;
		hash = 59 * hash + Objects.hashCode(this.start);
		hash = 59 * hash + Objects.hashCode(this.end);
		return hash;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DateSpan other = (DateSpan) obj;
		if (!Objects.equals(this.start, other.start)) {
			return false;
		}
		if (!Objects.equals(this.end, other.end)) {
			return false;
		}
		return true;
	}

	@Override
	public final String toString() {
		return "DateSpan [" + start + "-" + end + "]";
	}
}
