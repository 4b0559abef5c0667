package com.mirivia.swingEx.dialogs;
public class RangeException extends DataException { }
