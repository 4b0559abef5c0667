/*
 * Collects area totals for a window: frame, glass and panel areas, the U-area terms, glass
 * perimeter and length, and five integers taken from an accessory. applyAccessory sets the
 * accessory integers. The describe methods format the values for display, and sumArea and sumUArea
 * add them up. The values are serialized field by field in a fixed order, and data older than
 * version 20 has no accessory integers.
 */
package NorriNix.VirtualWindow;

import Comps.Accessory.Accessory;

import com.mirivia.storage.StorageFactory;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * Dati di superficie
 */
public class Uw implements Externalizable {

    static final long serialVersionUID = 1;
    double areaFrame,
            areaGlass, areaPanel,
            uFrameArea, uGlassArea,
            perimeterGlass, lengthGlass, uPanelArea;
    private int accessoryX,
            accessoryY,
            accessoryW,
            accessoryH,
            accessoryD;
    /**
     * Transient, so it is never written by writeExternal and the copy constructor does not copy
     * it; it is null until something assigns it.
     */
    public transient BigDecimal uValue;

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        areaFrame = oi.readDouble();
        areaGlass = oi.readDouble();
        areaPanel = oi.readDouble();
        uFrameArea = oi.readDouble();
        uGlassArea = oi.readDouble();
        perimeterGlass = oi.readDouble();
        lengthGlass = oi.readDouble();
        uPanelArea = oi.readDouble();

        // Data older than version 20 stops after the doubles, so the accessory fields are set to
        // zero instead of being read.
        if (StorageFactory.readVersion() < 20) {
            accessoryX = 0;
            accessoryY = 0;
            accessoryW = 0;
            accessoryH = 0;
            accessoryD = 0;
        } else {
            accessoryX = oi.readInt();
            accessoryY = oi.readInt();
            accessoryW = oi.readInt();
            accessoryH = oi.readInt();
            accessoryD = oi.readInt();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order here must match readExternal exactly, with the five ints last.
        out.writeDouble(areaFrame);
        out.writeDouble(areaGlass);
        out.writeDouble(areaPanel);
        out.writeDouble(uFrameArea);
        out.writeDouble(uGlassArea);
        out.writeDouble(perimeterGlass);
        out.writeDouble(lengthGlass);
        out.writeDouble(uPanelArea);
        out.writeInt(accessoryX);
        out.writeInt(accessoryY);
        out.writeInt(accessoryW);
        out.writeInt(accessoryH);
        out.writeInt(accessoryD);
    }

    /**
     * Costruttore
     */
    public Uw() {
        areaFrame = 0;
        areaGlass = 0;
        areaPanel = 0;
        uFrameArea = 0;
        uGlassArea = 0;
        perimeterGlass = 0;
        lengthGlass = 0;
        uPanelArea = 0;
    }

    /**
     * Costruttore di copia
     */
    public Uw(final Uw src) {
        areaFrame = src.areaFrame;
        areaGlass = src.areaGlass;
        areaPanel = src.areaPanel;
        uFrameArea = src.uFrameArea;
        uGlassArea = src.uGlassArea;
        perimeterGlass = src.perimeterGlass;
        lengthGlass = src.lengthGlass;
        uPanelArea = src.uPanelArea;
        accessoryX = src.accessoryX;
        accessoryY = src.accessoryY;
        accessoryW = src.accessoryW;
        accessoryH = src.accessoryH;
        accessoryD = src.accessoryD;
    }

    final void applyAccessory(
            final Accessory ACC,
            final double RW,
            final int CTR,
            final byte FLG
    ) {
        // A null accessory leaves the previous accessory values untouched.
        if (ACC != null) {
            // Integer division maps FLG to the third argument: 0 gives 2, 1 or 2 gives 1, and 3 or
            // 4 gives 0.
            int r[] = ACC.lookupRwCounts(RW, CTR, (4 - FLG) / 2);
            accessoryX = r[0];
            accessoryY = r[1];
            // W, H and D take Rw, Ctr and the C value of the accessory, in that order.
            accessoryW = ACC.getRw();
            accessoryH = ACC.getCtr();
            accessoryD = ACC.getCValue();
        }
    }

    public final String describeAreas() {
        // Arguments 5 and 6 are uPanelArea and perimeterGlass, which fill the AUp and PLg labels
        // in the pattern.
        return MessageFormat.format("Af = {0}\nAg = {1}\nAp = {2}\nAUf = {3}\nAUg = {4}\nAUp = {5}\nPLg = {6}\nLg = {7}",
                Utils.formatNumber(areaFrame),
                Utils.formatNumber(areaGlass),
                Utils.formatNumber(areaPanel),
                Utils.formatNumber(uFrameArea),
                Utils.formatNumber(uGlassArea),
                Utils.formatNumber(uPanelArea),
                Utils.formatNumber(perimeterGlass),
                Utils.formatNumber(lengthGlass));
    }

    public final String describeAccessoryPos() {
        // A position is shown only when accessoryX is positive; for example, X=3 and Y=2 give "3
        // (-1;2)".
        if (accessoryX > 0) {
            return MessageFormat.format("{0} (-1;{1})", accessoryX, accessoryY);
        }
        return "0";
    }

    public final String describeAccessorySize() {
        // Prints W first, then D and H in brackets.
        return MessageFormat.format("{0} ({1};{2})", accessoryW, accessoryD, accessoryH);
    }

    public final double sumUArea() {
        // The sum includes perimeterGlass but not lengthGlass.
        return uFrameArea + uGlassArea + perimeterGlass + uPanelArea;
    }

    public final double sumArea() {
        return areaFrame + areaGlass + areaPanel;
    }
}
