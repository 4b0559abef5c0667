/*
 * Horizontal rod element with a default width of 96.0.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveIf;

public class Transom extends VWRod {

    public Transom() {
        super(ArchiveIf.Use.Transom, res.getString("Fascia"));

        m_width = 96.0;
        horizontal = true;
    }
}
