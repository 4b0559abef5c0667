package app.export;

import BestFit.BestFit;
import BestFit.PieceGroup;

import java.util.List;

/**
 * List exporting mechanism.
 */
public interface ListExporter{
  /**
   * @param fit cut list provider.
   * @param path directory of the files.
   * @param fileName base name of the files.
   * @param groups the piece groups to export.
   * @param exportWorks <code>true</code> to export the works of each piece.
   */
  void export(BestFit fit,String path,String fileName,List<PieceGroup> groups,boolean exportWorks);
}
