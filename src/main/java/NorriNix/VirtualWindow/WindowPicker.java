package NorriNix.VirtualWindow;

import com.beldenex.mathEx.RealPoint;

import java.util.OptionalInt;
import java.util.stream.IntStream;

/** Permette di trovare lo specifico elemento della finestra virtuale a cui applicare un'azione di modifica.
	*/
public final class WindowPicker {
	public VirtualWindow window;
	private int m_idx; // indice del figlio trovato nella finestra contenitore

	/**
	 * A null window means no container was found, and getTarget then returns the root.
	 */
	WindowPicker(VirtualWindow window) { m_root=window; this.window=null; m_idx=0; }

	/** Determina se il punto indicato da <c>pt</c> cade in una finestra semplice della finestra <c>vw</c>,
		e in tal caso fornisce la finestra contenitore in <c>this#window</c> e l'indice del figlio in <c>this.m_idx</c>.
		* @param vw punto di iniziale della ricerca
		* @param pt punto da convalidare
		* @return true se il punto appartiene ad una finestra semplice, false altrimenti.
		*/
	final boolean hitTest(VirtualWindow vw, RealPoint pt) {
		int l=vw.childCount();
		if (l>0) {
			OptionalInt idx;
			// Recursive. The first child hit wins, and m_idx is set only at the level whose vw is
			// the parent recorded by the leaf.
			if ((idx=IntStream.range(0,l).filter(i -> hitTest(vw.children[i],pt)).findFirst()).isPresent()) {
				if (window==vw) m_idx=idx.getAsInt();
				return true;
			}
		} else if (vw.contains(pt.toPoint2D())) {window=vw.getParent(); return true;}
		return false;
	}

	/** Recupera l'oggetto identificato dagli attributi di gestione.
		* @return la finestra radice se non è stata trovata una finestra contenitore, altrimenti il figlio individuato.
		*/
	public final VirtualWindow getTarget() {
		if (window==null) return m_root;
		return window.children[m_idx];
	}
	/** Sostituisce a quello attuale il figlio indicato.
		* @param vw figlio da sostituire all'attuale.
		*/
	public final void setChild(VirtualWindow vw) {
		// Needs a previous successful hitTest; with window still null this throws
		// NullPointerException.
		window.setChild(m_idx, vw);
	}

	private final VirtualWindow m_root;	
}
