/*
 * Writes a cut list as two text files in path. fileName.$tx holds a header, then for each bar kind
 * a KSN line, one KTN line per piece and one KRL line per bar. fileName.$et is a label-printer
 * script with one label per piece. Both files are filled in the same nested loops, so label
 * numbers and KTN piece numbers stay in step.
 */
package app.export;

import BestFit.BarItem;
import BestFit.BestFit;
import BestFit.FitItem;
import BestFit.PieceGroup;

import Comps.Accessory.Works;
import Comps.ArchiveIf;

import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Cut list exporting utility.
 * Writes the cut list to a $tx file and the labels to a $et file.
 */
public final class CutListExporter
implements ListExporter{
  @Override
  public final void export(BestFit fit,String path,String fileName,List<PieceGroup> groups,boolean exportWorks){
    // Try-with-resources closes both writers even on failure. If either file cannot be created,
    // the FileNotFoundException goes to the catch below. PrintWriter reports no write errors, so
    // in practice only opening failures are logged.
    try(
     PrintWriter pwWorks=new PrintWriter(new File(path,fileName+".$tx"));
     PrintWriter pwEd=new PrintWriter(new File(path,fileName+".$et"));
    ){
      // $tx lines end with a bare carriage return through print, whereas the $et file uses println
      // and so the platform line separator.
      pwWorks.print(new StringBuilder("OPT").append(fileName).append('$').append('\r').toString());
      //riga di intestazione
      pwWorks.print("KON01TElenco profili$\r");
      //list of group elements.
      int intoHeader=0;
      // One KON line is written per bar of every group. Numbering starts at 02 because
      // ++intoHeader+1 gives 2 on the first pass, which leaves 01 to the fixed title line above.
      for(final PieceGroup pg:groups)
        for(int ib=0;ib<pg.barCount();++ib)
          pwWorks.print(new StringBuilder("KON").append(String.format("%02d",++intoHeader+1)).append('T').
           append(ArchiveIf.suffix(pg.m_id)).append(" X ").append(Integer.toString(pg.bar(ib).capacity)).append(" barre da ").append(Utils.formatOneDecimal(pg.barLength(ib,false))).
           append("mm  - ").append(pg.m_descr).append('$').append('\r').toString());
      //foot
      int nextTxLine=0;
      // intoFoot counts pieces across all groups and numbers both the label lines and the KTN
      // lines.
      int intoFoot=0;
      for(final PieceGroup pg:groups){
        // Each bar item opens with a KSN line. It holds a running three-digit number, the finish
        // padded to 14, the length in tenths of a millimetre (1234.5 mm gives L12345) and the
        // profile suffix padded to 8.
        for(BarItem bi:pg.m_barItems){
          //leading tag for main footer line
          pwWorks.print(new StringBuilder("KSN").append(String.format("%03d",++nextTxLine)).
           append("A01E1B").append(String.format("%-14s",pg.m_finish)).append("      L").
           append(String.format("%05.0f",10.0*bi.size)).
           append("T").append(String.format("%-8s",ArchiveIf.suffix(pg.m_id))).
           append('\r').toString());
          //each bar of this kind.
          for(int z=0;z<bi.index;++z){
            // The fit items are repeated bi.index times, one pass per bar of this kind. Each pass
            // ends with a KRL line holding price times ten, then A1 if the bar is rotated and A2
            // otherwise.
            for(final FitItem fi:bi.getFitItems()){
              // Waste is computed once per fit item and reused for each of its fi.group identical
              // pieces.
              final double waste=fi.wasteWith(fit,new boolean[2]);
              for(int q=0;q<fi.group;++q){
                //First line with directives for the label printer.
                writeEndMarker(pwEd,intoFoot);
                // writeEndMarker prefixes every label line with intoFoot+1. Because intoFoot only
                // advances at the KTN line below, all lines of one label share a number, and it
                // equals the KTN number that follows: EDN0001 and KTN0001 for the first piece.
                pwEd.println("TDIR4:AN7:FT\"SW030RSN.2\":MAG1,1:NASC -1:");
                //list name
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TPP25,25:PT\""+fileName+"\":");
                //formatting of the profile code
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TDIR4:AN7:FT\"SW030RSN.2\":MAG1,1:NASC -1:");
                //profile code
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TPP25,308:PT\""+ArchiveIf.suffix(pg.m_id)+"\":");
                //formatting of # on the right.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TDIR4:AN9:FT\"SW030RSN.2\":MAG1,1:NASC -1:");
                //#
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TPP25,500:PT\""+Integer.toString(intoFoot+1)+"\":");
                //formatting of client.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TDIR4:AN7:FT\"SW030RSN.2\":MAG1,1:NASC -1:");
                //client
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TPP49,25:PT\""+fi.side.m_client+"\":");
                //formatting of client order.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TDIR4:AN9:FT\"SW030RSN.2\":MAG1,1:NASC -1:");
                //client order.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TPP49,500:PT\""+Integer.toString(fi.side.m_orderNo)+"\":");
                //formatting of side information.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TDIR4:AN7:FT\"SW030RSN.2\":MAG3,2:NASC -1:");
                //side information.
                writeEndMarker(pwEd,intoFoot);
                pwEd.print("TPP57,312:PT\""+fi.side.m_rif+".");
                pwEd.println(fi.side.m_material+Integer.toString(fi.side.m_wingIdx)+"\":");
                //formatting of size.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TDIR4:AN7:FT\"SW030RSN.2\":MAG1,2:NASC -1:");
                //size information.
                writeEndMarker(pwEd,intoFoot);
                // decimalFormat keeps at most one decimal: 1234.56 prints 1234.6 and 1200.0 prints
                // 1200.
                pwEd.println("TPP82,81:PT\""+decimalFormat.format(fi.length)+" mm\":");
                //formatting of size of left angle.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TDIR4:AN7:FT\"SW030RSN.2\":MAG1,1:NASC -1:");
                //left angle.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TPP107,25:PT\""+Utils.formatGrouped(Math.toDegrees(fi.m_angleL),1)+"°\":");
                //formatting of right angle.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TDIR4:AN9:FT\"SW030RSN.2\":MAG1,1:NASC -1:");
                //right angle
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TPP107,308:PT\""+Utils.formatGrouped(Math.toDegrees(fi.m_angleR),1)+"°\":");
                //Printing of the barcode.
                writeEndMarker(pwEd,intoFoot);
                // The barcode data is the suffix padded to 8, then the side, the length in tenths
                // as five digits, both angles in degrees with one decimal, and the wing index.
                pwEd.print(new StringBuilder("TPP148,25:BT\"CODE128\":AN7:BARHEIGHT33:PRBAR\"").
                 append(String.format("%-8s",ArchiveIf.suffix(pg.m_id))).
                 toString());
                pwEd.println(fi.side.m_side+String.format("%05.0f",Double.valueOf(fi.length*10))+
                 Utils.formatGrouped(Math.toDegrees(fi.m_angleL),1)+
                 Utils.formatGrouped(Math.toDegrees(fi.m_angleR),1)+Integer.toString(fi.side.m_wingIdx)+"\":");
                //Name (color)
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TDIR4:AN7:FT\"SW030RSN.2\":MAG1,1:NASC -1:");
                //name
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TPP189,25:PT\""+pg.m_finish+"\":");
                //end marker.
                writeEndMarker(pwEd,intoFoot);
                pwEd.println("TPF$013");
                //Piece line for the $tx file.
                pwWorks.print(new StringBuilder("KTN").append(String.format("%04d",++intoFoot)).toString());
                // The KTN piece line continues with the code, commas replaced by hyphens and
                // padded to 7, then the material and wing index. After L comes the waste in tenths
                // of a millimetre, and after G both angles in hundredths of a degree, so 45° gives
                // 04500.
                pwWorks.print(new StringBuilder("F001001K").
                 append(String.format("%-7s",fi.side.m_code.replace(',','-'))).toString());
                pwWorks.print(new StringBuilder("P").append(fi.side.m_material).toString());
                pwWorks.print(Integer.toString(fi.side.m_wingIdx)+"   T  L");
                pwWorks.print(String.format("%05.0f",Double.valueOf(waste*10.)));
                pwWorks.print("G");
                //campo 3: angoli
                pwWorks.print(String.format("%05.0f",Double.valueOf(Math.toDegrees(fi.m_angleL)*100)));
                pwWorks.print(String.format("%05.0f",Double.valueOf(Math.toDegrees(fi.m_angleR)*100)));
                //Lavorazioni.
                if(exportWorks&&!fi.side.m_works.isEmpty()){
                  // Each exported work that lies within the piece length adds a C entry with its
                  // id, plus offset and limit in tenths of a millimetre. A single final carriage
                  // return ends the piece line whether or not works were written.
                  for(Works wk:fi.side.m_works)
                    if(wk.isExported()&&wk.isInside(fi.length)){
                      pwWorks.print('C');
                      //ID della lavorazione.
                      pwWorks.print('\r');
                      pwWorks.print(wk.id());
                      //Posizione.
                      pwWorks.print(String.format("%05.0f",10.*wk.getOffset()));
                      //Estensione.
                      pwWorks.print(String.format("%05.0f",wk.getLimit(false)*10.));
                    }
                  //Ora si chiude.
                  pwWorks.print('\r');
                }
                else
                  pwWorks.print('\r');
              }
            }
            //closing line for the bar.
            pwWorks.print(new StringBuilder("KRL").append(String.format("%05.0f",bi.price*10.0)).
             append("A").append(bi.rotated?"1":"2").append('\r').toString());
          }
        }
      }
    }catch(IOException ex){
      // The failure is only logged; the caller gets no return value or exception.
      SystemHelper.logException(ex);
    }
  }

  /**
   * Writes EDN and a four-digit, one-based index with no line break, so the label command printed
   * next continues the same line.
   */
  private static void writeEndMarker(final PrintWriter pw,final int index){
    pw.print("EDN");
    pw.printf("%04d",index+1);
  }

  private static final DecimalFormat decimalFormat=new DecimalFormat("#.#");
}
