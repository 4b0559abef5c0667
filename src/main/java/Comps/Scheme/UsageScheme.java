/*
 * Scheme covering only utilizzo, with the all-bits closure mask and no extra state.
 */
package Comps.Scheme;

import java.util.EnumSet;

/**
 * defines usage-dependent accessories
 */
public final class UsageScheme extends SchemeBase {

    public UsageScheme() {
        super(EnumSet.range(Schemes.Scheme.utilizzo, Schemes.Scheme.utilizzo));
    }
}
