package com.mirivia.utils;

/**
 *
 * <h3>Generic function to implement validations.</h3>
 *
 */
@FunctionalInterface
public interface Validator {
	boolean isValid();
}
