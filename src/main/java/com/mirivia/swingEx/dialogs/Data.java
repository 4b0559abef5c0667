package com.mirivia.swingEx.dialogs;
public @interface Data { DataPanel.Ctrl control(); String format() default ""; enum Toggle {horz, inPane, selectAll, toogle} enum MethodType {getSet, fromTo} }
