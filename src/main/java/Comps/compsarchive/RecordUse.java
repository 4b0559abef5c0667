/*
 * A use record holding a block of numeric values indexed by the Values enum, a joint-type flag, a
 * class code and a list of Coupled entries, each bound to a form control via @Data. merge copies
 * this record into another one. writeExternal and readExternal keep the fields in one fixed order,
 * and readExternal converts data stored before version 37.
 */
package Comps.compsarchive;

import com.beldenex.db.Record;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.Numbered;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Associate a use with processing.
 */
public class RecordUse implements Record, Externalizable
{
    @Data(control=DataPanel.Ctrl.TextField,enumClass=Values.class)
    public double[] m_values;
    @Data(control=DataPanel.Ctrl.ComboBox,format="Tipo_giunto",options={"Giunto1","Giunto2"})
    public boolean m_preCamera;
    @Data(control=DataPanel.Ctrl.ComboBoxEx,format="ClasseT",required=true,width=4)
    public int m_classT;
    @Data(control=DataPanel.Ctrl.Table,visible=true,maxValue=200,minValue=100,width=6)
    public ArrayList<Coupled> m_composite;

    static final long serialVersionUID=1;
    static final ResourceBundle res=ResourceBundle.getBundle("Comps.Res");

    public enum Values implements Numbered
    {
        /**
         * Each constant's ordinal is its index in m_values, width() returns its number, and
         * toString looks its name up in Comps.Res. Stored arrays and the pre-37 conversion depend
         * on these ordinals, so the order matters.
         */
        alaBattuta(0),alaVetro(0),intestatura(0),spostVetroH(1),spostVetroL(1),saldaturaPVC(2),quotaTubolare(0),giocoProfilo(2),
        incTapparella(2), controsagoma(4),compensazioneDa(2),compensazioneA(2),passoRinforzo(2),
        spost(1),spostCentrale(1),spostInferiore(1),
        spostSuperiore(1),spostMarmo(1),hS2_3(5),sormontoDxf(5),spostamento(5),quotaGiunzioni(4),
        quotaCv1(4),quotaCv2(4);

        private final int container;

        Values(int container) {
            this.container = container;
        }
        @Override
        public final String toString(){ return res.getString(name()); }

        @Override
        public final int width(){ return container; }
    }

    public RecordUse(){
        // The array is sized to the enum, 24 entries, so every constant has a slot.
        m_values=new double[Values.values().length];
        m_composite=new ArrayList<>();
    }
    @Override
    public final void merge(Record record)
    {
        // merge writes into the argument and gives it a fresh array and list, so later edits to
        // one record's array don't touch the other's.
        RecordUse ru=(RecordUse)record;
        ru.m_values=new double[Values.values().length];
        System.arraycopy(m_values,0,ru.m_values,0,Values.values().length);
        ru.m_preCamera=m_preCamera;
        ru.m_classT=m_classT;
        ru.m_composite=new ArrayList<>();
        Utils.copyList(m_composite,ru.m_composite);
    }
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        oo.writeObject(m_values);
        oo.writeBoolean(m_preCamera);
        oo.writeInt(m_classT);
        oo.writeObject(m_composite);
    }
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        // Before version 37 there was no hS2_3 (ordinal 18): old indices 0..17 copy straight, old
        // 18..22 move up one to 19..23, and hS2_3 keeps 0. The old array needs at least 23
        // entries.
        if(StorageFactory.readVersion()<37){
            double[] values=(double[])oi.readObject();
            System.arraycopy(values,0,m_values,0,Values.hS2_3.ordinal());
            /* copiar sormontoDxf, spostamento, quotaGiunzioni, quotaCv1, quotaCv2 */
            System.arraycopy(values,Values.hS2_3.ordinal(),m_values,Values.hS2_3.ordinal()+1,5);
        }else
            m_values=(double[])oi.readObject();
        m_preCamera=oi.readBoolean();
        m_classT=oi.readInt();
        Object o=oi.readObject();
        // Older data may hold a Vector, whose entries are added to the list made by the
        // constructor; a null keeps that list empty.
        if(o instanceof Vector)
            m_composite.addAll((Vector<Coupled>)o);
        else if(o!=null)
            m_composite=(ArrayList<Coupled>)o;
    }
}
