package com.mirivia.swingEx.layout;
public class PanelLayout extends java.awt.GridLayout { }
