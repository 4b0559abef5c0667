/*
 * Archive exception that carries one code from a fixed set, each bound to a localized message
 * taken from the NorriNix.VirtualWindow.Res bundle. NOERROR is thrown as a cancel signal rather
 * than a failure: isError reports false for it and showMessage shows nothing. getMessage returns
 * the code's message, prefixed by the optional info text when one was set.
 */
package NorriNix.VirtualWindow;

import Comps.ArchiveException;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public final class SpaceException extends ArchiveException {

    /**
     * Error's constructors read this bundle, so it must be loaded before any Error constant can be
     * created.
     */
    static final ResourceBundle res = ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");

    public static enum Error {

        NOERROR("Cancel"),
        GENERIC("Errore_generico"),
        LAT_MISSING("Uno_o_pi_profili"),
        INV_AREA("Area_di_dimensioni"),
        FRAME_IN_FRAME("Non_possibile_avere"),
        INF_PARL("Il_lato_inferiore"),
        PROFILE_NOTOPEN("Il_lato_non_pu_essere"),
        INVALID_SPACE("Lelemento_scelto_non"),
        NOTVERTICAL("Almeno_un_lato_deve"),
        NOTCLOSE("La_specchiatura_non"),
        PROFILE_NOTCLOSE("Il_lato_non_pu_essere1"),
        SUP_PARL("Il_lato_superiore"),
        NOTBOTHVERTICAL("Ambedue_i_lati_devono"),
        NOTOPEN("La_specchiatutura_non"),
        INV_PARENT("Lelemento_non_pu"),
        INF_NOTOPEN("Il_lato_inferiore_non"),
        SASH_IN_FRAME("Non_vi_un_telaio_in"),
        INV_ELEMENT("Posizione_non_valida"),
        INV_CURVE("Non_possibile"),
        INV_SHAPE("Non_consentito_avere"),
        FRAME_IN_WING("Lanta_non_pu"),
        NOTRECT("La_specchiatura_non1"),
        INV_PANEL("No_Pannello"),
        INV_QUOTE("Quota_non_valida");
        String msg;

        Error(final String MSG) {
            // Each message is resolved once, when the enum is initialized, and a missing key
            // throws MissingResourceException at that point.
            msg = res.getString(MSG);
        }
    }
    private final Error error;
    private String info = null;

    public final void setInfo(final String INFO) {
        info = INFO;
    }

    public SpaceException(final Error ERROR) {
        error = ERROR;
    }

    @Override
    public final boolean isError() {
        return error != Error.NOERROR ? true : false;
    }

    @Override
    public final void showMessage(final Component C) {
        if (error != Error.NOERROR) {
            // Shows a warning dialog over C, with a title that is also read from the bundle.
            JOptionPane.showMessageDialog(C, getMessage(), res.getString("Errore"), JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public final String getMessage() {
        String ret = error.msg;
        if (info != null) {
            // For example, info "Lato 2" with INV_AREA gives "Lato 2 : " followed by the INV_AREA
            // message.
            ret = info + " : " + ret;
        }
        return ret;
    }
}
