package com.mirivia.printing;

/**
 * Interface used to get the headers titles.
 */
public interface HeaderProvider{

  /**
   * @param idx the index.
   * @param id the index key.
   * @return the title of the given index.
   */
  String headerTitle(int idx, Integer id);

  /**
   * Attaches this provider to an arrange object.
   * @param arrange the arrange object.
   */
  void attach(Arrange arrange);

}
