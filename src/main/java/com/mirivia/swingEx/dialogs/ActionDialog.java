package com.mirivia.swingEx.dialogs;
public class ActionDialog extends javax.swing.JDialog { }
