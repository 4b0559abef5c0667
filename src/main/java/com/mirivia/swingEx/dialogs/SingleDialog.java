package com.mirivia.swingEx.dialogs;
public class SingleDialog<T> extends javax.swing.JDialog { }
