/*
 * Runs a modal measure prompt for one layout value. It keeps the measure type, the unit that picks
 * the title text, and one dialog with its panel, built on first use and reused. measureRange fills
 * the panel with bounds, the value and lock state, shows it, and returns the edited value. A
 * cancelled dialog or an empty range ends in SpaceException NOERROR.
 */
package NorriNix.VirtualWindow;

import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.Utils;

import java.awt.Frame;
import java.util.ResourceBundle;

public final class MeasureState {
    static ResourceBundle res = ResourceBundle
        .getBundle("NorriNix.VirtualWindow.Res");
    public static enum Type {
        no(""),
        internal("Misura"),
        cr("MisuraCR"),
        frame("MisuraSG", "MisuraCS"),
        external("Misura"),
        curve("MisuraC"),
        max("MisuraM"),
        eq("Misura");

        private final String label, altLabel;

        Type(final String lab) {
            label = altLabel = lab;
        }

        Type(final String lab, final String nosag) {
            label = lab;
            altLabel = nosag;
        }

        /**
         * Any non-zero labelType uses label and 0 uses altLabel. Only frame has two different
         * keys, and unit starts at -1, so label is the default.
         */
        public final String getText(final int labelType) {
            return res.getString(labelType != 0 ? label : altLabel);
        }
    };

    int unit;
    Type type;

    double lowerBound, upperBound;
    double measured;
    int m_ref;
    private Frame m_owner;
    private transient SingleDialog dialog = null;
    private transient MeasurePanel dialogData = null;

    public MeasureState(final Frame owner, final int ref) {
        m_owner = owner;
        // -1 makes getText pick the main label.
        unit = -1;
        m_ref = ref;
        type = Type.no;
    }

    public final boolean isActive() {
        return type != Type.no;
    }

    public final void setEquality() {
        type = Type.eq;
    }

    final double measureRange(final int measure_direction, double m,
        final double min_m,
        final double max_m, boolean[] lockFlag) throws SpaceException {
        if (min_m >= max_m) {
            throw new SpaceException(SpaceException.Error.NOERROR);
        }
        if (dialog == null) {
            dialog = new SingleDialog<>(m_owner, res.getString("Misura"));
            dialogData = new MeasurePanel();
        }
        // lockFlag is a one-element in/out array. The box is enabled only when it is given, and
        // its state is written back after OK.
        dialogData.lockBoxEnabled = lockFlag != null;
        dialogData.lockable = (type == Type.cr) || (type == Type.frame);
        if (lockFlag != null) {
            dialogData.lockBox.setSelected(lockFlag[0]);
        }
        dialogData.minValue = min_m;
        dialogData.maxValue = max_m;
        // Rounded up to a 0.001 step, so 12.3441 shows as 12.345.
        m = Utils.ceilToStep(m, 0.001);
        dialogData.m_measure = m;
        dialog.setPanel(dialogData);
        dialog.setTitle(type.getText(unit));
        // Positive directions are labelled Verticale, zero Orizzontale, and negative ones get no
        // label.
        if (measure_direction >= 0) {
            dialogData.unit = res
                .getString(measure_direction > 0 ? "Verticale" : "Orizzontale");
        } else {
            dialogData.unit = null;
        }
        if (dialog.showDialog() == 0) {
            throw new SpaceException(SpaceException.Error.NOERROR);
        }
        if ((lockFlag != null)) {
            lockFlag[0] = dialogData.lockBox.isSelected();
        }
        return dialogData.m_measure;
    }
}
