/*
 * Holds the scrap and option settings that are edited through @Data controls, plus transient
 * working data for a fit. It also provides a helper that prepares an image for drawing black
 * antialiased text on white.
 */
package BestFit;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.BitSet;

public class FitOptions
{

    @Data(control = Ctrl.TextField, format = "Sfrido_Lame45")
    public double m_scrap45;
    @Data(control = Ctrl.TextField, format = "Sfrido_Lame90")
    public double m_scrap90;
    double m_minScrap;
    @Data(control = Ctrl.CheckList, toggles = {Data.Toggle.horz, Data.Toggle.toogle, Data.Toggle.inPane}, width = 2)
    public BitSet m_optEff;
    @Data(control = Ctrl.CheckBox, format = "Usa_spezzoni_sempre")
    transient boolean m_bPreferCrop;
    /**
     * These two hold working data for a fit and have no control.
     */
    transient ArrayList<FitItem> fitItems;
    transient PieceGroup pieceGroup;

    //-----------------------------------------------------------------------------------
    // antialiased text, black on a cleared white background
    public static Graphics2D prepareGraphics(BufferedImage img)
    {
        int bkgn = Color.white.getRGB();
        int text = Color.black.getRGB();
        // The caller owns the returned context and is responsible for disposing of it.
        Graphics2D g2d = img.createGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setBackground(new Color(bkgn));
        g2d.setColor(new Color(text));
        // This must follow setBackground: clearRect fills with the background colour, which wipes
        // the whole image to white.
        g2d.clearRect(0, 0, img.getWidth(), img.getHeight());
        return g2d;
    }
}
