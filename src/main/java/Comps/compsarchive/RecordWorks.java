/*
 * A work record bound to a form via @Data, holding L and H values, tool, macro and group codes,
 * and an export flag. merge copies every field into the target record. writeExternal and
 * readExternal share one order: two doubles, three ints, then the boolean.
 */
package Comps.compsarchive;

import com.beldenex.db.Record;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Work model.
 */
public class RecordWorks implements Record,Externalizable
{    	
    @Data(control = DataPanel.Ctrl.TextField,format="Valore_L")
    public double m_lValue;
    @Data(control = DataPanel.Ctrl.TextField,format="Valore_H")
    public double m_hValue;
    @Data(control = DataPanel.Ctrl.ComboBoxEx,format="Utensile",required=true)
    public int m_use;
    @Data(control = DataPanel.Ctrl.ComboBoxEx,format = "Macro",required=true)
    public int m_macro;
	@Data(control = DataPanel.Ctrl.ComboBoxEx,format = "Gruppo",required=true)
	public int m_group;
    @Data(control = DataPanel.Ctrl.CheckBox,format="Export")
    public boolean m_bExport=true;
    
    static final long serialVersionUID=1;

	@Override
	public final void merge(Record record) {
		RecordWorks rw = (RecordWorks) record;
		rw.m_lValue = this.m_lValue;
		rw.m_hValue = this.m_hValue;
		rw.m_use = this.m_use;
		rw.m_macro = this.m_macro;
		rw.m_group = this.m_group;
		rw.m_bExport=this.m_bExport;
	}
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeDouble(m_lValue);
		oo.writeDouble(m_hValue);
		oo.writeInt(m_use);
		oo.writeInt(m_macro);
		oo.writeInt(m_group);
		oo.writeBoolean(m_bExport);
		
	}
	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
	{
		m_lValue=oi.readDouble();
		m_hValue=oi.readDouble();
		m_use=oi.readInt();
		m_macro=oi.readInt();
		m_group=oi.readInt();
		// Data stored before version 18 has no export flag, so nothing is read and the record
		// counts as exported. Reading a boolean there would consume bytes that belong to what
		// follows.
		if(StorageFactory.readVersion()<18) m_bExport=true;
		else m_bExport=oi.readBoolean();
	}
}
