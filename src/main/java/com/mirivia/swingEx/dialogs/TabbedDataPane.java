package com.mirivia.swingEx.dialogs;
public class TabbedDataPane<T> extends javax.swing.JTabbedPane { }
