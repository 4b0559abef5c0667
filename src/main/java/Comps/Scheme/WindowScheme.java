/*
 * Scheme over a single given scheme with an explicit closure mask, turning constructor flags into
 * rule values for angle, opening way and two presences, plus an offset.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

import java.util.EnumSet;

/**
 * defines windows-type accessories
 */
public final class WindowScheme extends SchemeBase {

    Rules.Type type;
    Rules.Angle angle;
    short offset;
    ArchiveIf.Way m_open;
    Rules.Presence presence, secondPresence;

    public WindowScheme(Schemes.Scheme atype, Rules.Type ptype, boolean pAngle, short pOffset,
                        boolean openingOutward, boolean pPresence, byte pChiusura, boolean pSecondPresence) {
        super(EnumSet.range(atype, atype), pChiusura);
        type = ptype;
        // true maps to a90 and false to a45; openingOutward likewise picks externalWay or
        // internalWay.
        angle = pAngle ? Rules.Angle.a90 : Rules.Angle.a45;
        offset = pOffset;
        m_open = openingOutward ? ArchiveIf.Way.externalWay: ArchiveIf.Way.internalWay;
        presence = pPresence ? Rules.Presence.yes : Rules.Presence.no;
        secondPresence = pSecondPresence ? Rules.Presence.yes : Rules.Presence.no;
    }

}
