package com.mirivia.swingEx;

/**
 * The control of a form field holding a file or a folder of a store (DataPanel.Ctrl.File).
 */
public class FileField extends PathChooser {
}
