/*
 * A progress dialog over a frame that also carries caller state: whether it was shown, whether it
 * was cancelled, a current price and a Finish object. The constructor sets the popup timings and
 * resets progress to zero.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.DownloadProgress;
import com.mirivia.swingEx.table.ColumnDef;

import java.awt.Frame;
import java.util.ResourceBundle;

public final class ProgressDialog extends DownloadProgress{
    private static ResourceBundle res=ResourceBundle.getBundle("Comps.Res");
    private static final ColumnDef[] pt=new ColumnDef[]{
            new ColumnDef(res.getString("Codice"), 100,2), new ColumnDef(res.getString("Impiego"), 100,2)};
    private final Frame owner;
    public boolean shown,cancelled=false;
    public int m_currPrice;
    public Finish m_finish;

    public ProgressDialog(Frame frame,Object message,String caption,
                          int minimum,int maximum,int currPrice)
    {
        // The range starts at 0 whatever minimum is passed.
        super(frame, message, caption, 0, maximum);
        owner=frame;
        shown=false;
        m_currPrice=currPrice;
        // Timings are set together with the zero progress so each new dialog starts from the same
        // state.
        setMillisToPopup(100);
        setMillisToDecideToPopup(50);
        setProgress(0);
    }
    public final Frame getOwner(){ return owner; }
}
