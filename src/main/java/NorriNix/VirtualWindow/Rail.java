/*
 * Fixed horizontal rod with mullion use and default width 50.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveIf;

/**
 * Rail virtual element
 */
public class Rail extends VWRod {

	public Rail() {
		super(ArchiveIf.Use.Mullion,res.getString("Traverso"));
		m_width=50;
		fixed=true;
		horizontal=true;
	}

}
