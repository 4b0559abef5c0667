/*
 * Scheme limited to the giunzioni range, with the default closure mask -1.
 */
package Comps.Scheme;

public final class JointScheme extends SchemeBase {

    public JointScheme() {
        super(Schemes.Type.giunzioni.getRange());
    }
}
