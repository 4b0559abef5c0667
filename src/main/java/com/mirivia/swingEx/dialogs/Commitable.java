package com.mirivia.swingEx.dialogs;
public interface Commitable { }
