package com.mirivia.swingEx.dialogs;
public interface DataAccessor<T> { }
