package com.mirivia.swingEx.dialogs;
public class ValidatedPanel<T> extends javax.swing.JPanel { }
