package Comps.Scheme;

import Comps.ArchiveIf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * Elementi della struttura di scambio accessori.<br>
 *
 */
public class AccChoice implements TableData, Externalizable {
    static final long serialVersionUID = 1L;
    /**
     * Identificativo accessorio
     */
    @Column(size = 2)
    public String m_id;
    /**
     * Descrizione accessorio
     */
    public String m_descr;
    /**
     * Code of section which this accessory must be applied to
     */
    @Data(control = DataPanel.Ctrl.ComboBoxEx, format = "Valido_solo_su", methods = Data.MethodType.fromTo)
    public String m_idSection;
    /**
     * Numero di pezzi da utilizzare
     */
    @Data(control = DataPanel.Ctrl.TextField, format = "Quantit_", min = "1")
    public short m_howmany;
    /**
     * Dimensioni dell'ingombro (cor)
     */
    @Data(control = DataPanel.Ctrl.TextField, enumClass = ArchiveIf.LowHigh.class, min = "0.5", max = "200")
    public RealPoint m_size;

    /**
     * Scrive un oggetto AccChoice in uno stream di uscita.
     * @param out stream di uscita dove scrivere
     * @throws IOException possibile eccezione di I/O
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the id, size and quantity are stored, in this order, and readExternal must follow
        // it. m_descr and m_idSection stay null after reading.
        out.writeObject(m_id);
        out.writeObject(m_size);
        out.writeShort(m_howmany);
    }

    /**
     * Legge un oggetto AccChoice da uno stream di ingresso.
     * @param in stream di ingresso da cui leggere
     * @throws IOException possibile eccezione di I/O
     * @throws ClassNotFoundException precedentemente riscontrata definizione classe non valida
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_id = (String) in.readObject();
        m_size = (RealPoint) in.readObject();
        m_howmany = in.readShort();
    }

    /**
     * Costruttore della classe AccChoice.
     */
    public AccChoice() {
    }

    /**
     * Costruttore della classe AccChoice.
     * @param acc che serve per creare un clone dell'oggetto
     */
    public AccChoice(AccChoice acc) {
        m_id = acc.m_id;
        m_howmany = acc.m_howmany;
        // A new RealPoint is built so the copy does not share its size point with the source.
        m_size = new RealPoint(acc.m_size);
        if (acc.m_idSection != null)
            m_idSection = acc.m_idSection;
        if (acc.m_descr != null)
            m_descr = acc.m_descr;
    }

    @Data(control = DataPanel.Ctrl.Indirect)
    public String fromM_idSection() {
        // An empty section id is shown in the combo as "-", and toM_idSection maps "-" back to "",
        // so the two round-trip. A null id is returned as null.
        if ("".equals(m_idSection))
            return "-";
        return m_idSection;
    }

    @Data(control = DataPanel.Ctrl.Indirect)
    public String toM_idSection(ComboItem value) {
        String s = (String) value.value;
        if ("-".equals(s))
            return "";
        return s;
    }

    @Override
    public Object getValue(int col) throws NoSuchMethodException {
        // Columns 0 and 1 split the id into prefix and suffix; column 5 takes the y of m_size and
        // column 6 the x. Any other column, 2 to 4 included, throws NoSuchMethodException.
        switch (col) {
            case 0:
                return ArchiveIf.prefix(m_id);
            case 1:
                return ArchiveIf.suffix(m_id);
            case 5:
                return m_size.y;
            case 6:
                return m_size.x;
            default:
                throw new NoSuchMethodException();
        }
    }
}
