/*
 * Scheme over one given scheme paired with a rule type; closure mask stays -1.
 */
package Comps.Scheme;

import java.util.EnumSet;

/**
 * defines type-dependent accessories
 */
public final class TypedScheme extends SchemeBase {

    Rules.Type type;

    public TypedScheme(Schemes.Scheme stype, Rules.Type pType) {
        super(EnumSet.range(stype, stype));
        type = pType;
    }
}
