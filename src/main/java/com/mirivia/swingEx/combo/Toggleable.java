package com.mirivia.swingEx.combo;

/**
 * Items which implement this interface are made disabled (unselectable) if
 * isEnabled returns false.
 */
public interface Toggleable {
    /**
     * Must return enabled state of the deriving item.
     */
    boolean isEnabled();
}
