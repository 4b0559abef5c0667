package com.mirivia.swingEx.layout;
public class GridHelper { }
