package com.mirivia.swingEx.dialogs;
public class FormPanel extends DataPanel { public FormPanel(java.awt.LayoutManager l){super(l);} public FormPanel(){} }
