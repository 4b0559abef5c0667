package com.mirivia.swingEx.dialogs;
public class DataException extends Exception { }
