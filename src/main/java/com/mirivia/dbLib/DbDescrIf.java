package com.mirivia.dbLib;

/**
 * Marks an archive record that carries a localized description.
 */
public interface DbDescrIf {
}
