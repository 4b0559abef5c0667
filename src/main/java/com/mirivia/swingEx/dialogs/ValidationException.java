package com.mirivia.swingEx.dialogs;
public class ValidationException extends Exception { }
