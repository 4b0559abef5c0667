package com.mirivia.swingEx.dialogs;
public class ExtensionFileFilter extends javax.swing.filechooser.FileFilter { public boolean accept(java.io.File f){return true;} public String getDescription(){return "";} }
