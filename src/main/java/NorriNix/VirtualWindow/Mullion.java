/*
 * A vertical rod with Mullion use and width 50.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveIf;

public class Mullion extends VWRod {
    public Mullion() {
        super(ArchiveIf.Use.Mullion, res.getString("Montante"));
        m_width = 50;
        horizontal = false;
    }
}
