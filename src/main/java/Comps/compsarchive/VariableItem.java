/*
 * A height and length range in mm that decides which items apply to a point. filterByPoint keeps
 * the items whose ranges hold the point's rounded-up coordinates, and a zero coordinate skips its
 * range check.
 */
package Comps.compsarchive;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.stream.Stream;

/**
 * Lengths selector.
 */
public class VariableItem implements TableData, Externalizable
{
	public VariableItem() {
	}
	@Data(control = DataPanel.Ctrl.TextField,format="Lda_mm_")
	public double m_lFrom;
	@Data(control = DataPanel.Ctrl.TextField,format="Lamm_")
	public double m_lTo;
	@Data(control = DataPanel.Ctrl.TextField,format="Hda_mm_")
	public double m_hFrom;
	@Data(control = DataPanel.Ctrl.TextField,format="Hamm_")
	public double m_hTo;
    static final long serialVersionUID=1;

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		// Heights are written before lengths, the reverse of field order, and readExternal must
		// keep this H-then-L order.
		oo.writeDouble(m_hFrom);
		oo.writeDouble(m_hTo);  
		oo.writeDouble(m_lFrom);
		oo.writeDouble(m_lTo);
    
	}
	@Override
	public void readExternal(ObjectInput  oi) throws IOException, ClassNotFoundException
	{
		m_hFrom=oi.readDouble();
		m_hTo=oi.readDouble();  
		m_lFrom=oi.readDouble();
		m_lTo=oi.readDouble();
	}
    // seleziona gli item in base al punto
    public static <T extends VariableItem>Stream<T> filterByPoint(final ArrayList<T> items, final RealPoint pointW){
        // The stream is lazy: items are tested only when the caller consumes it, so changes to the
        // list before then affect the result.
        return items.stream()
                .filter(item -> {
                    // A y near zero skips the H test. Otherwise y is rounded up, so y=1200.3 is
                    // checked as 1201 against the inclusive range hFrom..hTo. x then gets the same
                    // test against lFrom..lTo, so x=0 with y=500 keeps every item whose H range
                    // covers 500.
                    if(Utils.isNear(pointW.y,0) ||
                        (Math.ceil(pointW.y)>=item.m_hFrom && Math.ceil(pointW.y)<=item.m_hTo))
                        return Utils.isNear(pointW.x,0) ||
                                (Math.ceil(pointW.x)>=item.m_lFrom && Math.ceil(pointW.x)<=item.m_lTo);
                    // An item that fails the H test is dropped without checking x.
                    return false;
                });
    }
}
