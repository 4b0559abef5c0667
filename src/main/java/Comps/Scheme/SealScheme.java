/*
 * Scheme over the tamponamenti range, storing the foglio flag and a style, with the default
 * closure mask -1.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

/**
 * defines infill-dependent accessories
 */
public final class SealScheme extends SchemeBase {

    ArchiveIf.Style m_style;
    boolean foglio;

    public SealScheme(boolean pFoglio, ArchiveIf.Style pStyle) {
        super(Schemes.Type.tamponamenti.getRange());
        foglio = pFoglio;
        m_style = pStyle;
    }

}
