/*
 * Holds a project's per-component solutions, one CompsSolution per ArchiveIf.Kind and stored at
 * that kind's ordinal, along with the shared accessory choices, the glass name and the shutter
 * style. The default constructor fills every kind's slot with a CompsSolution for that kind. The
 * copy constructor builds new slot objects and a new AccChoices and fills them from the source.
 * readExternal and writeExternal must keep the same field order: glass, shutter ordinal as one
 * byte, the solutions array, then the choices.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveIf;
import Comps.Scheme.AccChoices;
import Comps.Scheme.Schemes;
import Comps.compsarchive.CompsSolution;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Soluzione del progetto
 *
 */
public class Solution implements Externalizable{

    static final long serialVersionUID = 1;
    /**
     * Soluzioni applicate a ciascun componente
     */
    protected CompsSolution solutions[];
    /**
     * Opzioni generali applicate ai componenti
     */
    protected AccChoices choices;
    /**
     * Vetro impiegato
     *
     */
    @Data(
        control = DataPanel.Ctrl.ComboBoxEx,
        format = "Vetro",
        required = true)
    public String m_glass = new String();
    @Data(
        control = DataPanel.Ctrl.ComboBox,
        format = "Persiana",
        editable = true)
    public Schemes.ShutterStyle m_shutter = Schemes.ShutterStyle.openable;

    /**
     * Legge componente
     */
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
    	
    	m_glass = (String)oi.readObject(); 	
    	// The shutter is read back from its ordinal, so reordering ShutterStyle constants changes
    	// what stored data decodes to, and an ordinal past the last constant throws
    	// ArrayIndexOutOfBoundsException.
    	m_shutter = Schemes.ShutterStyle.values()[oi.readByte()];    	
       
        solutions = (CompsSolution[]) oi.readObject();
        choices = (AccChoices) oi.readObject();
    }

    /**
     * Salva componente
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
    	
    	out.writeObject(m_glass);    	
    	// Written in the exact order readExternal reads, with the ordinal narrowed to a byte.
    	out.writeByte(m_shutter.ordinal());
    
        out.writeObject(solutions);
        out.writeObject(choices);
    }
    
    /**
     * Costruttore
     */
    public Solution() {
    	
        // The array is sized by Kind.count() and then filled by ordinal, so getSolution relies on
        // every kind's ordinal being a valid index into it.
        solutions = new CompsSolution[ArchiveIf.Kind.count()];
        for (ArchiveIf.Kind kind : ArchiveIf.Kind.values()) {
            solutions[kind.ordinal()] = new CompsSolution(kind);
        }
        choices = new AccChoices();
    }

    /**
     * Costruttore di copia
     */
    public Solution(final Solution src) {
    	    	
    	m_shutter = src.m_shutter; 
    	m_glass = src.m_glass;  
    	
        solutions = new CompsSolution[ArchiveIf.Kind.count()];
        for (ArchiveIf.Kind kind : ArchiveIf.Kind.values()) {
            // Each slot gets its own new CompsSolution, filled from the source by copyFrom, instead
            // of sharing the source's instance.
            solutions[kind.ordinal()] = new CompsSolution();
            solutions[kind.ordinal()].copyFrom(src.solutions[kind.ordinal()]);
        }
        choices = new AccChoices();
        // The copy gets its own AccChoices filled with putAll, so adding or removing entries later
        // does not affect the source's map.
        choices.putAll(src.choices);
    }

    /**
     * Returns the live AccChoices, not a copy, so changes made by callers alter this Solution.
     */
    public final AccChoices getChoices() {
        return choices;
    }

    /**
     * Returns the internal array itself, and getSolution reads from the same array.
     */
    public final CompsSolution[] getSolutions() {
        return solutions;
    }

    public final CompsSolution getSolution(ArchiveIf.Kind ki) {
        return solutions[ki.ordinal()];
    }
    


}
