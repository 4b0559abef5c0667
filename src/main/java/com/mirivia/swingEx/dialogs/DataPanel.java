package com.mirivia.swingEx.dialogs;
public class DataPanel extends javax.swing.JPanel { public enum Ctrl {TextField} public DataPanel(java.awt.LayoutManager l){super(l);} public DataPanel(){} }
