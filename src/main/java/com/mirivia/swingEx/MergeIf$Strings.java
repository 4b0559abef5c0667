/*
 * Declares three constants, file, nodb and update, with no fields or methods.
 */
package com.mirivia.swingEx;

public enum MergeIf$Strings {
    file, nodb, update
}
