/*
 * Scheme covering only persiana, since EnumSet.range with equal ends yields one element; it keeps
 * a shutter style and handle, with closure mask -1.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

import java.util.EnumSet;

/**
 * defines shutter-type accessories
 */
public final class ShutterScheme extends SchemeBase {

    Schemes.ShutterStyle m_style;
    ArchiveIf.Handle m_open;

    public ShutterScheme(Schemes.ShutterStyle p_style, ArchiveIf.Handle p_open) {
        super(EnumSet.range(Schemes.Scheme.persiana, Schemes.Scheme.persiana));
        m_style = p_style;
        m_open = p_open;
    }
}
