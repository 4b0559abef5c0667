/*
 * Holds one summary line keyed by category, group and index, and merges lines into a list kept in
 * key order, summing sizes, values and costs when keys match. Lines of category 2 and group 2 are
 * folded instead into one shared supplementary line, which merge creates when first needed and
 * returns so the caller can hand it back on later calls. export writes a comma-separated cut list
 * with one record per bar and one per piece.
 */
package NorriNix;

import BestFit.BarItem;
import BestFit.BestFit;
import BestFit.FitItem;
import BestFit.PieceGroup;

import Comps.ArchiveIf;

import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.IntStream;

public class CutLine implements app.export.ListExporter
{
    int category,m_group;
    private int m_idx;
    String label;
    double unitValue,costSum,valueSum,sizeSum;
    int unitType;
    
    /**
     * Compares category, then group, then index; a negative result means this line sorts first.
     */
    private int compareKey(CutLine b)
    {
        int delta;
        if ((delta=category-b.category)!=0)
            return delta;
        if ((delta=m_group-b.m_group)!=0)
            return delta;
        return m_idx-b.m_idx;
    }
    /**
     * unitType 1 gives currency per surface, 3 currency per time and 2 a percentage; any other
     * type gives an empty string.
     */
    final String formatValue()
    {
        switch (unitType)
        {
           case 1:
               return Utils.formatCurrency(unitValue)+' '+ResourceHandler.String.CMN_UNIT_CURRENCY+" / "+ResourceHandler.String.CMN_UNIT_SURFACE;
            case 3:
               return Utils.formatCurrency(unitValue)+' '+ResourceHandler.String.CMN_UNIT_CURRENCY+" / "+ResourceHandler.String.CMN_UNIT_TIME;
            case 2:
                return Utils.formatNumber(unitValue)+' '+ResourceHandler.String.CMN_UNIT_PERC;
            default:
                return "";
        }
    }
    /**
     * Scales costSum by valueSum/sizeSum: cost 10, value 6 and size 3 give 20, while a size of
     * zero or less gives 0.
     */
    private double averageCost()
    {
        return sizeSum>0?costSum*valueSum/sizeSum:0;
    }
    /**
     * Pass null for spSupp on the first call and the returned line afterwards, so that every
     * category 2 group 2 line adds into the same entry.
     */
    final CutLine merge(List<CutLine> lineList,CutLine spSupp)
    {
        OptionalInt f;
        if (category==2 && m_group==2)
        {
            if (spSupp==null)
            {
                // The new line is placed before the first category 2 group 255 line, or appended
                // when there is none; only its size and value sums grow.
                spSupp=new CutLine(1,1,0,"Spese_supplementari");
                if ((f=IntStream.range(0,lineList.size()).filter(i ->
                {
                    if (lineList.get(i).category==2 && lineList.get(i).m_group==255)
                        return true;
                    return false;
                }).findFirst()).isPresent())
                    lineList.add(f.getAsInt(),spSupp);
                else
                    lineList.add(spSupp);
            }
            spSupp.sizeSum+=sizeSum;
            spSupp.valueSum+=valueSum;
        }
        else
        {
            // Finds the first line with a non-negative category whose key is not below this one,
            // so a found key is either equal or greater.
            if ((f=IntStream.range(0,lineList.size()).filter(i ->
            {
                if (lineList.get(i).category>=0 && lineList.get(i).compareKey(this)>=0)
                    return true;
                return false;
            }).findFirst()).isPresent())
            {
                int t,pos;
                CutLine l=lineList.get(pos=f.getAsInt()),l1;
                if ((t=l.compareKey(this))==0)
                {
                    if (category==5)
                    {
                        // Sizes are weighted by unitValue: size 10 at weight 2 merged into size 4
                        // at weight 1 gives (20+4)/3 = 8, and the weights add up to 3.
                        l.sizeSum=((sizeSum*unitValue)+(l.sizeSum*l.unitValue))/(l.unitValue+unitValue);
                        l.valueSum=l.sizeSum;
                        l.unitValue+=unitValue;
                    }
                    else
                    {
                        l.sizeSum+=sizeSum;
                        l.valueSum+=valueSum;
                        // Adds this line's averaged cost rather than its raw costSum, matching the
                        // cost stored on inserted copies.
                        l.costSum+=averageCost();
                    }
                }
                else if (t>0)
                {
                    (l1=new CutLine(this)).costSum=averageCost();
                    // A greater key means there is no match, so the copy goes in front of it to
                    // keep the list in order.
                    lineList.add(pos,l1);
                }
            }
            else
            {
                CutLine l=new CutLine(this);
                l.costSum=averageCost();
                lineList.add(l);
            }
        }
        return spSupp;
    }
    private CutLine(CutLine l)
    {
        category=l.category;
        m_group=l.m_group;
        m_idx=l.m_idx;
        unitValue=l.unitValue;
        costSum=l.costSum;
        label=l.label;
        valueSum=l.valueSum;
        unitType=l.unitType;
        sizeSum=l.sizeSum;
    }
    public CutLine()
    {
    }
    public CutLine(int cat,int group,int index,String lbl)
    {
        category=cat;
        m_group=group;
        m_idx=index;
        unitValue=0;
        costSum=0;
        valueSum=0;
        unitType=0;
        sizeSum=0;
        label=lbl;
    }
    /**
     * Each bar's fit items repeat be.index times and each item fi.group times, giving one P record
     * per piece, numbered by pi across the whole file; bar size and lengths are written times ten
     * and rounded.
     */
    @Override
    public void export(BestFit fTask,String outFolder,String id,List<PieceGroup> gl,boolean exportWorks)
    {
        // PrintWriter records write errors instead of throwing them, so the catch handles a
        // failure to open the file.
        try(PrintWriter oF=new PrintWriter(new File(outFolder,id+".doc")))
        {
            oF.println("L,"+id+",CUT");
            int pi=0;
            for (PieceGroup gr:gl)
                for (BarItem be:gr.m_barItems)
                {
                    oF.println("B,"+ArchiveIf.suffix(gr.m_id)+","+gr.m_finish+","+String.format("%.0f",be.size*10.));
                    for (int bc=0;bc<be.index;bc++)
                        for (FitItem fi:be.getFitItems())
                        {
                            for (int pc=0;pc<fi.group;pc++)
                            {
                                oF.print("P,");
                                oF.printf("%.0f,",fi.getTotalLength(fTask)*10);
                                oF.printf("%.0f,",(fi.getTotalLength(fTask)-ArchiveIf.Quote.Qt4.computeLength(0,fi.m_angleL,fi.m_angleR,fi.side.m_quote))*10);
                                // Radians become tenths of a degree, zero-padded to four digits:
                                // 45 degrees is written as 0450.
                                oF.printf("%04.0f,",Math.toDegrees(fi.m_angleL)*10);
                                oF.printf("%04.0f,",Math.toDegrees(fi.m_angleR)*10);
                                oF.print("1,,");
                                oF.printf("%05d,",++pi);
                                oF.print(Utils.truncate(gr.m_descr,13)+",,");
                                // Commas are replaced because they separate fields; description,
                                // code and client are cut to 13, 7 and 30 characters.
                                oF.print(Utils.truncate(fi.side.m_code.replace(',','-'),7)+",");
                                oF.print(Utils.truncate(fi.side.m_client,30));
                                oF. println();
                            }
                        }
                }
        }
        catch(IOException ex)
        {
            SystemHelper.logException(ex);
        }
    }
}
