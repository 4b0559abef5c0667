package com.mirivia.swingEx.dialogs;
public class TabbedDialog<T> extends javax.swing.JDialog { }
