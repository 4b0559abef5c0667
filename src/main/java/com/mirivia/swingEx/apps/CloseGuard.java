package com.mirivia.swingEx.apps;

/**
 * verifica se è possibile procedere alla chiusura dell'applicativo
 */
public interface CloseGuard {
 
  /**
   * Returning false stops AppFrame.close before the table config is saved and before the JVM
   * exits.
   */
  public boolean canClose();

}
