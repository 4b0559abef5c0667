package com.mirivia.swingEx.dialogs;
public class ControllerBase<T> { }
