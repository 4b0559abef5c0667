/*
 * Maps export type names to classes implementing this interface and builds one reflectively, so a
 * caller picks an exporter by constant name and then calls exportCommercial with the fit results;
 * padNumber is a shared formatting helper.
 */
package NorriNix.commercial;

import BestFit.AccInfo;
import BestFit.BestFit;
import BestFit.PieceGroup;

import Comps.Scheme.SamReport;

import NorriNix.ActualWindow;

import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.table.FieldsInfo;
import com.mirivia.utils.Couple;
import com.mirivia.utils.SystemHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public interface CommercialIf {

    /* Definition of commercial types */
    enum Commercials { Commercial1(com.mirivia.swingEx.calendar.XmlExporter.class),
        SAM1(SamReport.class),
        SAM2(FieldsInfo.XmlExporter.class);
        /**
         * The bound on this type makes the compiler check that each listed class implements
         * CommercialIf.
         */
        private Class<? extends CommercialIf> commercialClass;
        Commercials(Class<? extends CommercialIf> cl){
            this.commercialClass =cl;
        }
    }

    void exportCommercial(final BestFit obj, final File dir, final ArrayList<Couple<ActualWindow, ArrayList<AccInfo>>> winAcc, final List<ArrayList<PieceGroup>> groupsAll,
                          final ArrayList<AccInfo> accAll) throws TransformerException, TransformerConfigurationException, SAXException, IOException, ParserConfigurationException, StorageException;

    /* Create an instance of the commercial type */
    static CommercialIf createByName(String classFactory) {
        CommercialIf commercial = null;
        try {
            // The name must match a constant exactly, case included; an unknown or null name
            // throws here, and that, like a failed instantiation, is logged and leaves null, so
            // callers must check the result.
            Commercials commercialFactory = Commercials.valueOf(classFactory);
            commercial = (CommercialIf) commercialFactory.commercialClass.newInstance();
        } catch (Exception e) {
            SystemHelper.logException(e);
        }
        return commercial;
    }

    /* Pad a number to two digits */
    static String padNumber(String number) {
        String result = number;
        try {
            int n = Integer.parseInt(number);
            // Numeric text is zero-padded to at least two digits: "7" gives "07", while "123"
            // stays "123" because %02d never truncates.
            result = String.format("%02d", n);
        } catch (NumberFormatException ex) {
            // Non-numeric text is right-aligned to width two with a space instead: "a" gives " a".
            result = String.format("%2s", result);
        }
        return result;
    }
}
