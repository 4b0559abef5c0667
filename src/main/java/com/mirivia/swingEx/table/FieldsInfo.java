/*
 * Maps a class's instance fields to numbered table columns and reads and writes those columns on
 * TableData objects; it also holds XmlExporter, which writes a job to an XML file. forClass builds
 * one FieldsInfo per class, caches it, and feeds addField the declared fields and then the
 * inherited public ones. findColumn turns a visible column index into a field plus an offset
 * inside it, so points and arrays can span several columns. readValue and writeValue let the
 * target's own getValue and setValue answer first and use reflection only when these throw
 * NoSuchMethodException.
 */
package com.mirivia.swingEx.table;

import BestFit.AccInfo;
import BestFit.BestFit;
import BestFit.PieceGroup;

import Comps.ArchiveIf;

import NorriNix.ActualWindow;
import NorriNix.commercial.CommercialIf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.DtdXmlReader;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Oggetto contenente le informazioni sulle classi utilizzate
 * per mapparle in colonne di una DataTable
 */

public final class FieldsInfo {

    /**
     * Type tags for field classes; writeValue switches on them to convert String input, and
     * readValue checks POINT and RPOINT to split a field into coordinates.
     */
    public enum Classes {
        BOOL(boolean.class),
        INTEGER(int.class),
        DOUBLE(double.class),
        SHORT(short.class),
        BYTE(byte.class),
        LONG(long.class),
        DATE(Date.class),
        LDATETIME(LocalDateTime.class),
        LDATE(LocalDate.class),
        POINT(Point.class),
        RPOINT(RealPoint.class),
        ENUM(Enum.class),
        OTHER(null);

        /**
         * Class that fromClass matches by identity; OTHER has none.
         */
        private final Class<?> javaClass;

        Classes(Class<?> javaClass) {
            this.javaClass = javaClass;
        }

        /**
         * Compares c by identity with the primitive, date and point classes, so int.class gives
         * INTEGER but Integer.class or a Date subclass gives OTHER; any enum type gives ENUM.
         */
        public static Classes fromClass(Class<?> c) {
            for (Classes ct : Classes.values()) {
                // Stops before ENUM and OTHER: a concrete enum field's type is its own enum class,
                // which isEnum catches below, and OTHER's null must not be matched.
                if (ct == Classes.ENUM) break;
                if (ct.javaClass == c) return ct;
            }

            if (c.isEnum()) return Classes.ENUM;

            return Classes.OTHER;
        }
    }


    /**
     * One entry per class for the whole program; entries are never removed, and a class's entry is
     * stored before its fields are added.
     */
    private static final HashMap<Class<?>, FieldsInfo> infoCache = new HashMap<>();
    /**
     * Holds the fields in the order forClass adds them, declared ones first and then inherited
     * public ones; findColumn numbers the columns in this order.
     */
    private final ArrayList<FieldColumn> columns = new ArrayList<>();

    /**
     * Column data for one field: the field itself, its type tag, whether it is hidden and how many
     * columns it spans.
     */
    public final class FieldColumn {

        private final Field field;
        private final Classes type;
        private final boolean hidden;
        private final int size;

        private FieldColumn(Field field, String name, Classes classes, Column.Process process, Column.Key key, boolean hidden, int size) {
            this.field = field;
            this.type = classes;
            this.hidden = hidden;
            // Points always span two columns, x then y, whatever size the annotation gives; size 3
            // on a Point field still yields 2.
            this.size = type == Classes.POINT || type == Classes.RPOINT ? 2 : size;
        }

        public final Classes getType() { return type; }
        public final Field getField() { return field; }
        public final int size() { return size; }
    }

    /**
     * Adds a column for one field unless the field is skipped; forClass is its only caller.
     */
    private void addField(Field field) {
        if (Modifier.isStatic(field.getModifiers())    ||
            Modifier.isTransient(field.getModifiers()) ||
            field.getName().equals("this$0")) {
            return;
        }

        Column annotation = field.getAnnotation(Column.class);
        PanelField panelAnnotation =  field.getAnnotation(PanelField.class);
        String name = field.getName();
        // An empty annotation name keeps the field's own name.
        if (annotation != null && !annotation.name().isEmpty()) name  = annotation.name();

        if (name.isEmpty()) return;

        // A field carrying PanelField gets no column; only fields without it reach columns.
        if (panelAnnotation != null) {
            String label;
            if ((label = panelAnnotation.label()) == null || label.isEmpty()) field.getName();
            DataPanel.fieldType(field).orElse(field.getType());
        } else {
            // Without a Column annotation the field is visible and spans one column.
            columns.add(new FieldColumn(
                    field,
                    name,
                    Classes.fromClass(field.getType()),
                    annotation != null ? annotation.process() : Column.Process.no,
                    annotation != null ? annotation.keyKind() : Column.Key.no,
                    annotation != null && annotation.hidden(),
                    annotation != null ? annotation.size() : 1));
        }
    }

    /**
     * Walks the visible columns, subtracting each span until the index falls inside one, and
     * returns that column with the offset inside it. With visible columns a (1), p (a Point, 2)
     * and b (1), index 2 leaves 1 after a and gives (p, 1), the y part; index 3 gives (b, 0).
     */
    private Couple<FieldColumn, Integer> findColumn(int index) {
        for (FieldColumn col : columns) {
            // Hidden columns take no index, so the columns after them move up.
            if (col.hidden) continue;
            if (index < col.size) return new Couple<FieldColumn, Integer>(col, index);
            index -= col.size;
        }

        // Null when the index reaches past the total span of visible columns, such as index 4 in
        // the example above.
        return null;
    }

    /**
     * The target is asked first through getValue; only its NoSuchMethodException, the TableData
     * default, leads to reading the field by reflection. columnIndex is the column index both
     * here and in getValue.
     */
    @SuppressWarnings("null")
    public final Object readValue(TableData target, int columnIndex) throws IllegalAccessException, IllegalArgumentException {

        Couple<FieldColumn, Integer> found = findColumn(columnIndex);
        FieldColumn fld = found == null ? null : found.getFirst();

        try {
            return target.getValue(columnIndex);
        } catch (NoSuchMethodException e) {
            // An index with no column reads as null.
            if (found == null || fld == null)
                return null;

            // Needed to read private or package-visible fields by reflection.
            fld.getField().setAccessible(true);

            Object value;
            // A null field value is returned as is, without splitting.
            if ((value = fld.getField().get(target)) != null) {

                if (fld.size() > 1) {
                    if (fld.getType() == Classes.POINT) {
                        // Offset 0 gives x and any larger offset gives y, boxed as Integer.
                        value = (found.getSecond() > 0) ? ((Point)value).y : ((Point)value).x;
                    } else
                    if (fld.getType() == Classes.RPOINT) {
                        // getCoordinate gets true for the second column and false for the first.
                        value = ((RealPoint)value).getCoordinate(found.getSecond() > 0);
                    } else
                    if (value.getClass().isArray()) {
                        // Arrays yield the element at the offset; an array shorter than the
                        // annotated size makes Array.get throw ArrayIndexOutOfBoundsException.
                        value = Array.get(value, found.getSecond());
                    }
                }
            }
            // Single-column fields, and multi-column fields of any other type, return the whole
            // value.
            return value;
        }
    }

    /**
     * Lets target.setValue take the value first; on NoSuchMethodException it converts String input
     * to the field's type and sets the field by reflection. A DataException from setValue itself
     * passes straight through.
     */
    @SuppressWarnings("null")
    public final boolean writeValue(TableData target, Object value, int columnIndex) throws IllegalAccessException, DataException {
        Couple<FieldColumn, Integer> found = findColumn(columnIndex);
        FieldColumn fld = found == null ? null : found.getFirst();

        try {
            target.setValue(columnIndex, value);
            return true;
        } catch (NoSuchMethodException e) {
            // No column for the index: nothing is written and false is the only negative result.
            if (fld == null) return false;

            // Only String input is converted, and only for the six numeric and boolean tags; other
            // values, and fields of other types, are assigned as they come.
            switch (fld.getType()) {
                case BOOL:

                    // Boolean.valueOf is true only for "true" in any letter case, so "yes" sets
                    // false.
                    if (value instanceof String) value = Boolean.valueOf((String) value);

                    break;
                case INTEGER:

                    // A malformed number such as 12a throws NumberFormatException, which is
                    // unchecked and leaves the method; the same holds for LONG, BYTE and SHORT.
                    if (value instanceof String) value = Integer.parseInt((String) value);

                    break;
                case DOUBLE:

                    try {
                        if (value instanceof String) value = Utils.parseDouble((String) value);
                    } catch (ParseException e1) {
                        // Decimal parse failures are reported as DataException carrying the
                        // parser's message.
                        throw new DataException(e1.getMessage());
                    }

                    break;
                case LONG:

                    if (value instanceof String) value = Long.parseLong((String) value);

                    break;
                case BYTE:

                    if (value instanceof String) value = Byte.parseByte((String) value);

                    break;
                case SHORT:

                    if (value instanceof String) value = Short.parseShort((String) value);

                    break;
            }

            fld.getField().setAccessible(true);
            // Field.set unboxes wrappers into primitive fields; a value of the wrong type, such as
            // a String for a DATE field, makes it throw IllegalArgumentException.
            fld.getField().set(target, value);
        }


        return true;
    }


    /**
     * Returns the cached FieldsInfo for cl and builds it on the first call.
     */
    public static FieldsInfo forClass(Class<?> cl) {
        FieldsInfo info;

        if ((info = FieldsInfo.infoCache.get(cl)) == null) {
            info = new FieldsInfo();
            // Stored before it is filled, so every later call hands back this same object.
            FieldsInfo.infoCache.put(cl, info);
        } else return info;

        // Declared fields of any visibility come first.
        for(Field fld : cl.getDeclaredFields()) info.addField(fld);

        // determina i campi non presenti nella classe, presenti nelle sue estensioni
        for(Field fld : cl.getFields()) {
            try {
                // getFields lists public fields including inherited ones; only those that cl does
                // not declare itself are added, so a public declared field is not added twice.
                cl.getDeclaredField(fld.getName());
            } catch (NoSuchFieldException | SecurityException e) {
                info.addField(fld);
            }
        }

        return info;
    }



    /**
     * Writes one job with its components and materials to dir/SAM2. Every PKEY comes from nextKey,
     * handed out in document order.
     */
    public static class XmlExporter implements CommercialIf {
        /**
         * Passed to getTotalLength when appendComponents measures the fit items of a profile.
         */
        private BestFit fit;
        /**
         * Next free key; reset to 1 for each export, so the job always gets 1.
         */
        private int nextKey;
        /**
         * Document being built; it is created in exportCommercial, and every append method writes
         * into it.
         */
        private Document doc;


        /**
         * Builds the whole tree in memory and then writes it in one step. The append calls must
         * come after the job holds its PKEY, because the FKEY of each job-level material reads it
         * back.
         */
        @Override
        public void exportCommercial(
                BestFit f,
                File dir,
                ArrayList<Couple<ActualWindow, ArrayList<AccInfo>>> prods,
                List<ArrayList<PieceGroup>> slots,
                ArrayList<AccInfo> bulks) throws
                TransformerException,
                TransformerConfigurationException,
                SAXException,
                IOException,
                ParserConfigurationException,
                StorageException
        {
            this.fit = f;
            // Creates dir and any missing parents, since the output file goes inside it.
            dir.mkdirs();
            this.nextKey = 1;

            doc = DocumentBuilderFactory.newInstance()
                               .newDocumentBuilder()
                               .newDocument();

            Element root = (Element) doc.appendChild(doc.createElement("jobs"));
            Element job  = (Element) root.appendChild(doc.createElement("job"));

            // job PK
            job.appendChild(doc.createElement("PKEY"))
               .setTextContent(Integer.toString(nextKey++));

            // Job ID
            job.appendChild(doc.createElement("job_id"))
               .setTextContent(
                       Utils.truncate(dir.getName(), 24));
            // Job Year
            job.appendChild(doc.createElement("job_year"))
               .setTextContent(
                       LocalDate.now().format(DateTimeFormatter.ofPattern("yy")));
            // Job Name
            job.appendChild(doc.createElement("job_name"))
               .setTextContent(Utils.truncate(dir.getName(), 24));

            Element jobComponents = (Element) job.appendChild(doc.createElement("job_components"));
            Element matElement = (Element) job.appendChild(doc.createElement("materials"));

            // This order fixes the key numbering: all components with their own materials first,
            // then the job's profiles, then the job's accessories.
            appendComponents(prods, slots, jobComponents);
            appendProfiles(matElement, slots);
            appendAccessories(matElement, bulks);


            // The file is named SAM2, without an extension, inside dir.
            DtdXmlReader.write(doc, dir + File.separator + "SAM2", null);

        }

        /**
         * Adds one component per window, each with its own materials element holding that window's
         * accessories and then every profile group the window uses.
         */
        private void appendComponents(ArrayList<Couple<ActualWindow, ArrayList<AccInfo>>> list, List<ArrayList<PieceGroup>> slots, Element root) throws IOException
        {

            for(Couple<ActualWindow, ArrayList<AccInfo>> el : list) {
                ActualWindow window = el.getFirst();
                String series = window.firstLabel();
                // Each component sits under job_components, and its FKEY below is the literal 1,
                // the job's key.
                Element jobComp = (Element) root.appendChild(doc.createElement("component"));

                // job component PK
                jobComp.appendChild(doc.createElement("PKEY"))
                       .setTextContent(Integer.toString(nextKey++));
                // job component FK
                jobComp.appendChild(doc.createElement("FKEY"))
                       .setTextContent(Integer.toString(1));
                // comp.position
                jobComp.appendChild(doc.createElement("cmp_position"))
                       .setTextContent(CommercialIf.padNumber(window.m_rif));
                // comp.name
                jobComp.appendChild(doc.createElement("cmp_name"))
                       .setTextContent(window.m_name);
                // comp.category
                jobComp.appendChild(doc.createElement("cmp_category"))
                       .setTextContent(window.m_ctg);
                // comp.description
                jobComp.appendChild(doc.createElement("cmp_description"))
                       .setTextContent(window.m_note);
                // comp.system (series)
                jobComp.appendChild(doc.createElement("cmp_system"))
                       .setTextContent(ArchiveIf.prefix(series));
                // comp.series
                jobComp.appendChild(doc.createElement("cmp_series"))
                       .setTextContent(ArchiveIf.suffix(series));
                // comp.quantity
                jobComp.appendChild(doc.createElement("cmp_quantity"))
                       .setTextContent(Integer.toString(window.quantity));
                // comp.width
                jobComp.appendChild(doc.createElement("cmp_width"))
                       .setTextContent(Utils.formatOneDecimal(window.measure(false)));
                // comp.height
                jobComp.appendChild(doc.createElement("cmp_height"))
                       .setTextContent(Utils.formatOneDecimal(window.measure(true)));


                // comp.panes
                jobComp.appendChild(doc.createElement("cmp_panes"))
                       .setTextContent("x");
                // comp.price
                jobComp.appendChild(doc.createElement("cmp_price"))
                       .setTextContent(Utils.formatOneDecimal(window.workspace.unitsTotal * window.quantity));
                // comp.currency (valuta)
                jobComp.appendChild(doc.createElement("cmp_currency"))
                       .setTextContent("Euro");

                // Materials added here take their FKEY from this component's PKEY, its first
                // child.
                Element matElement = (Element) jobComp.appendChild(doc.createElement("materials"));

                appendAccessories(matElement, el.getSecond());

                String ref = window.m_rif;

                for(ArrayList<PieceGroup> lst0 : slots)
                for(PieceGroup pg : lst0) {
                    // A group counts for this window when any fit item of any of its bars has a
                    // side whose m_rif equals the window's reference.
                    if (pg.m_barItems.stream()
                                     .flatMap(mp -> mp.getFitItems().stream())
                                     .anyMatch(i -> ref.equals(i.side.m_rif))) {

                        // One material per matching group, not one per bar as in appendProfiles.
                        Element material = (Element) matElement.appendChild(doc.createElement("material"));

                        // Material PK
                        material.appendChild(doc.createElement("PKEY"))
                                .setTextContent(Integer.toString(nextKey));
                        // Material FK
                        material.appendChild(doc.createElement("FKEY"))
                                .setTextContent(matElement.getParentNode()
                                        .getFirstChild()
                                        .getTextContent());
                        // Material name
                        material.appendChild(doc.createElement("mat_name"))
                                .setTextContent(ArchiveIf.suffix(pg.m_id));
                        // Material supplier code
                        material.appendChild(doc.createElement("mat_supplier_code"))
                                .setTextContent(ArchiveIf.suffix(pg.m_id));
                        // Material system
                        material.appendChild(doc.createElement("mat_system"))
                                .setTextContent(ArchiveIf.prefix(pg.m_id));
                        // Material full description
                        material.appendChild(doc.createElement("mat_description"))
                                .setTextContent(pg.m_descr);
                        // Material type
                        material.appendChild(doc.createElement("mat_type"))
                                .setTextContent("profile");
                        // Material profile type
                        material.appendChild(doc.createElement("mat_profile_type"))
                                .setTextContent(ArchiveIf.prefix(pg.m_extra));

                        // q sums, over the group's bars, bar.index times the length times group of
                        // the fit items matching this window. For example, a bar with index 2 and
                        // one matching item of length 1500 and group 1 gives q = 3000, which is
                        // written as 3.000 with Locale.US so that the decimal mark is a dot.
                        double q = pg.m_barItems.stream().mapToDouble( bar -> bar.index * bar.getFitItems().stream()
                                                                                             .filter(fit -> ref.equals(fit.side.m_rif))
                                                                                             .mapToDouble(fit -> fit.getTotalLength(this.fit) * fit.group)
                                                                                             .sum()).sum();
                        // Material quantity
                        material.appendChild(doc.createElement("mat_quantity"))
                                .setTextContent(String.format(Locale.US, "%.3f", (q / 1000D)));
                        // Material unit
                        material.appendChild(doc.createElement("mat_unit"))
                                .setTextContent("m");
                        // Material width
                        material.appendChild(doc.createElement("mat_width"))
                                .setTextContent(String.format(Locale.US, "%.3f", (q / 1000D)));
                        // Material supplier
                        material.appendChild(doc.createElement("mat_supplier"))
                                .setTextContent(ArchiveIf.prefix(pg.m_id));

                        Element colors = (Element) material.appendChild(doc.createElement("colors"));
                        // The material's PKEY above took nextKey without advancing it, so this
                        // number is both the material's key and its colors' FKEY. Starting from
                        // nextKey 10, the material is 10, its colors are 11 and 12, and the next
                        // key is 13.
                        int colPKKey = nextKey++;

                        // Each profile gets an internal and an external color, both set to the
                        // group's finish.
                        for(String type : Arrays.asList("internal", "external")) {
                            Element color = (Element) colors.appendChild(doc.createElement("color"));
                            // PK
                            color.appendChild(doc.createElement("PKEY"))
                                 .setTextContent(Integer.toString(nextKey++));
                            // FK
                            color.appendChild(doc.createElement("FKEY"))
                                 .setTextContent(Integer.toString(colPKKey));
                            // type
                            color.appendChild(doc.createElement("col_type"))
                                 .setTextContent(type);
                            // name
                            color.appendChild(doc.createElement("col_name"))
                                 .setTextContent(pg.m_finish);
                            // description
                            color.appendChild(doc.createElement("col_description"))
                                 .setTextContent("descrizione");
                        }
                    }
                }
            }
        }

        /**
         * Adds one accessory material per AccInfo under root, each with a fresh key; it serves
         * both for a component's accessories and for the job's bulk ones.
         */
        private void appendAccessories(Element root, ArrayList<AccInfo> list) throws IOException
        {
            for(AccInfo acc : list) {
                Element material = (Element) root.appendChild(doc.createElement("material"));

                material.appendChild(doc.createElement("PKEY"))
                        .setTextContent(Integer.toString(nextKey++));

                // The parent's first child is its PKEY element, since every owner appends PKEY
                // first; under the job this gives 1, under a component that component's key.
                material.appendChild(doc.createElement("FKEY"))
                        .setTextContent(root.getParentNode()
                                .getFirstChild()
                                .getTextContent());
                material.appendChild(doc.createElement("mat_name"))
                        .setTextContent(ArchiveIf.suffix(acc.m_name));
                material.appendChild(doc.createElement("mat_supplier_code"))
                        .setTextContent(ArchiveIf.suffix(acc.m_name));
                material.appendChild(doc.createElement("mat_system"))
                        .setTextContent(ArchiveIf.prefix(acc.m_name));
                material.appendChild(doc.createElement("mat_description"))
                        .setTextContent(acc.m_descrizione);
                material.appendChild(doc.createElement("mat_type"))
                        .setTextContent("accessory");

                material.appendChild(doc.createElement("mat_quantity"))
                        .setTextContent(
                                Utils.formatOneDecimal(acc.amount));

                material.appendChild(doc.createElement("mat_unit"))
                        .setTextContent("pc");
                // Accessories have a width of 0 and no colors.
                material.appendChild(doc.createElement("mat_width"))
                        .setTextContent("0");
                material.appendChild(doc.createElement("mat_supplier"))
                        .setTextContent(ArchiveIf.prefix(acc.m_name));
            }
        }


        /**
         * One material per bar of every group: quantity is the bar's capacity (how many stock bars),
         * width the bar length with one decimal.
         */
        private void appendProfiles(Element root, List<ArrayList<PieceGroup>> list) throws IOException
        {
            for(ArrayList<PieceGroup> lst : list)
            for(PieceGroup pg : lst) {

                // One material per bar index, so a group with three bars adds three materials with
                // the same name.
                for(int i = 0; i < pg.barCount(); i++) {

                    Element material = (Element) root.appendChild(doc.createElement("material"));

                    material.appendChild(doc.createElement("PKEY"))
                            .setTextContent(Integer.toString(nextKey));
                    // Under the job's materials this reads the job's PKEY, 1.
                    material.appendChild(doc.createElement("FKEY"))
                            .setTextContent(root.getParentNode()
                                    .getFirstChild()
                                    .getTextContent());
                    material.appendChild(doc.createElement("mat_name"))
                            .setTextContent(ArchiveIf.suffix(pg.m_id));
                    material.appendChild(doc.createElement("mat_supplier_code"))
                            .setTextContent(ArchiveIf.suffix(pg.m_id));
                    material.appendChild(doc.createElement("mat_system"))
                            .setTextContent(ArchiveIf.prefix(pg.m_id));
                    material.appendChild(doc.createElement("mat_description"))
                            .setTextContent(pg.m_descr);
                    material.appendChild(doc.createElement("mat_type"))
                            .setTextContent("profile");
                    material.appendChild(doc.createElement("mat_profile_type"))
                            .setTextContent(ArchiveIf.prefix(pg.m_extra));
                    material.appendChild(doc.createElement("mat_quantity"))
                            .setTextContent(Integer.toString(pg.bar(i).capacity));
                    material.appendChild(doc.createElement("mat_unit"))
                            .setTextContent("pc");
                    material.appendChild(doc.createElement("mat_width"))
                            .setTextContent(
                            Utils.formatOneDecimal(pg.barLength(i, false)));
                    material.appendChild(doc.createElement("mat_supplier"))
                            .setTextContent(ArchiveIf.prefix(pg.m_id));

                    Element colors = (Element) material.appendChild(doc.createElement("colors"));
                    // Same key scheme as in appendComponents: the material's PKEY and its colors'
                    // FKEY share this number.
                    int colPK = nextKey++;
                    for(String typ : Arrays.asList("internal", "external")) {
                        Element color = (Element) colors.appendChild(doc.createElement("color"));

                        color.appendChild(doc.createElement("PKEY"))
                                .setTextContent(Integer.toString(nextKey++));
                        color.appendChild(doc.createElement("FKEY"))
                                .setTextContent(Integer.toString(colPK));
                        color.appendChild(doc.createElement("col_type"))
                                .setTextContent(typ);

                        color.appendChild(doc.createElement("col_name"))
                                .setTextContent(pg.m_finish);
                        color.appendChild(doc.createElement("col_description"))
                                .setTextContent("descrizione");

                    }
                }
            }

        }

    }


}
