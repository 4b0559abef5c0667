/*
 * Threshold element, a VWBase whose child side is placed 25.0 from its base side by default.
 * Building goes only through buildWindow, using the first child's first horizontal corner.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;
import Comps.ArchiveIf;

public class Threshold extends VWBase {

    static final long serialVersionUID = -6753679691146617185L;

    public Threshold() {
        super(ArchiveIf.Use.Threshold, res.getString("Soglia"));
        m_width = 25.0;
    }

    @Override
    final void buildRecursive(StringBuilder S, BuildContext CXT) throws ArchiveException {
        buildWindow(children[0].firstHorizontalCorner(), CXT);
    }
}
