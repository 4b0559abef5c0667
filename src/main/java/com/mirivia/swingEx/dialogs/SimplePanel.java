package com.mirivia.swingEx.dialogs;
public class SimplePanel extends javax.swing.JPanel { }
