package NorriNix;

import BestFit.AccInfo;
import BestFit.StockPiece;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyP;

import NorriNix.Preferences.CostsPage;

import com.mirivia.utils.ParamMap;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Cost settings of an order: the scrap rule, the rounding of the price, three profile costs (one
 * per material), five company costs and the user's own costs. summarize turns them into the cost
 * lines of a window. Unit types: 0 currency per window, 1 currency per square metre of billable
 * area, 2 percentage, 3 currency per hour of the window's minutes.
 */
public class Costs implements Externalizable {
    static final long serialVersionUID = 1L;

    /**
     * Names of the fixed items, profile costs first (material order) then company costs; their
     * positions are the indices of the first class filter.
     */
    private static final String[] fixedNames = { "Ricarico_alluminio", "Ricarico_legno", "Ricarico_altri",
        "Ricarico_accessori", "Officina", "Posa_in_opera", "Spese_generali", "Utile" };
    private static final int[] fixedGrids = { 2, 2, 2, 2, 1, 1, 1, 2 };
    private static final int[] fixedUnits = { 2, 2, 2, 2, 3, 3, 1, 2 };

    /**
     * One cost of the table. gridType limits the unit types (1: surface or time, 2: currency or
     * percentage, 3: currency, surface or percentage); classFilters, when present, hold the company
     * costs, profile classes and accessory classes a percentage applies to with applyToTotal.
     */
    public class CostItem {
        public String m_name;
        public double m_price;
        public int gridType;
        public int unitType;
        public BitSet[] classFilters;
        public boolean applyToTotal;
        public boolean enabled = true;

        public CostItem(int gridType, boolean filters) {
            this.gridType = gridType;
            unitType = gridType == 1 ? 3 : gridType == 2 ? 2 : 0;
            if (filters)
                classFilters = new BitSet[] { new BitSet(), new BitSet(), new BitSet() };
        }

        private CostItem(CostItem ci) {
            m_name = ci.m_name;
            m_price = ci.m_price;
            gridType = ci.gridType;
            unitType = ci.unitType;
            applyToTotal = ci.applyToTotal;
            enabled = ci.enabled;
            if (ci.classFilters != null)
                classFilters = Stream.of(ci.classFilters).map(b -> (BitSet) b.clone()).toArray(BitSet[]::new);
        }

        /** Stores the item as a section named key of pm. */
        public final void write(ParamMap pm, String key) {
            ParamMap p = new ParamMap();
            p.put("Name", m_name);
            p.setDouble("Price", m_price);
            p.setInt("Grid", gridType);
            p.setInt("Unit", unitType);
            p.setBoolean("Enabled", enabled);
            p.setBoolean("ApplyToTotal", applyToTotal);
            if (classFilters != null)
                for (int i = 0; i < classFilters.length; i++)
                    p.put("Filter" + i, classFilters[i].toByteArray());
            pm.put(key, p);
        }

        private void read(ParamMap p) {
            m_name = p.getString("Name");
            m_price = p.getDouble("Price");
            gridType = p.getInt("Grid", gridType);
            unitType = p.getInt("Unit", unitType);
            enabled = p.getBoolean("Enabled", true);
            applyToTotal = p.getBoolean("ApplyToTotal", false);
            if (p.containsKey("Filter0"))
                classFilters = IntStream.range(0, 3).mapToObj(i -> BitSet.valueOf(p.getBytes("Filter" + i))).toArray(BitSet[]::new);
        }

        private void writeTo(ObjectOutput out) throws IOException {
            out.writeObject(m_name);
            out.writeDouble(m_price);
            out.writeInt(gridType);
            out.writeInt(unitType);
            out.writeBoolean(enabled);
            out.writeBoolean(applyToTotal);
            out.writeObject(classFilters);
        }

        private void readFrom(ObjectInput in) throws IOException, ClassNotFoundException {
            m_name = (String) in.readObject();
            m_price = in.readDouble();
            gridType = in.readInt();
            unitType = in.readInt();
            enabled = in.readBoolean();
            applyToTotal = in.readBoolean();
            classFilters = (BitSet[]) in.readObject();
        }

        /**
         * The amount on a window: base is what a percentage applies to, area the billable area,
         * minutes the time, windows 1 for a window and 0 for loose profiles.
         */
        private double amount(double base, double area, double minutes, double windows) {
            switch (unitType) {
                case 1: return m_price * area;
                case 2: return m_price * base / 100.;
                case 3: return m_price * minutes / 60.;
                default: return m_price * windows;
            }
        }

        /**
         * The choices of one class filter: 0 the company costs, 1 the profile classes, 2 the
         * accessory classes of the archive.
         */
        public static Stream<CompsArchive.ClassOption> getOptions(int group) {
            CompsArchive archive = NorriNix.getInstance().archive;
            if (group == 0)
                return IntStream.range(0, fixedNames.length)
                    .mapToObj(i -> archive.new ClassOption(Utils.localize(fixedNames[i], NorriNix.bundle), i));
            CompsArchive.Idxs idx = group == 1 ? CompsArchive.Idxs.CTS : CompsArchive.Idxs.CTA;
            return archive.getIndexes(idx).mapToObj(i -> archive.new ClassOption(archive.getDescription(idx, i), i)).sorted();
        }
    }

    boolean m_bCalcAll;
    boolean m_bAutotime;
    boolean m_scrapType;
    double m_scrapPercentage;
    int m_arrotondamento = 1;
    CostItem[] profileCosts = new CostItem[3];
    CostItem[] componentCosts = new CostItem[5];
    ArrayList<CostItem> customCosts = new ArrayList<>();

    public Costs() {
        for (int i = 0; i < fixedNames.length; i++) {
            CostItem ci = new CostItem(fixedGrids[i], false);
            ci.m_name = fixedNames[i];
            ci.unitType = fixedUnits[i];
            if (i < 3)
                profileCosts[i] = ci;
            else
                componentCosts[i - 3] = ci;
        }
    }

    /** The costs saved by the costs page as the defaults (map "Cost" of the user settings). */
    public static Costs loadDefaults() {
        Costs costs = new Costs();
        ParamMap pm = NorriNix.getInstance().getConfig(false).getSection("Cost");
        if (pm != null) {
            costs.m_bAutotime = pm.getBoolean("Autotime", false);
            costs.m_bCalcAll = pm.getBoolean("CalcAll", false);
            costs.m_scrapPercentage = pm.getDouble("ScrapPercentage");
            costs.m_arrotondamento = pm.getInt("Rounding", 1);
            costs.m_scrapType = pm.getBoolean("ScrapType", false);
            for (int i = 0; i < 3; i++)
                if (pm.getSection("P" + i) != null)
                    costs.profileCosts[i].read(pm.getSection("P" + i));
            for (int i = 0; i < 5; i++)
                if (pm.getSection("C" + i) != null)
                    costs.componentCosts[i].read(pm.getSection("C" + i));
            for (int i = 0; pm.getSection("A" + i) != null; i++) {
                CostItem ci = costs.new CostItem(3, true);
                ci.read(pm.getSection("A" + i));
                costs.customCosts.add(ci);
            }
        }
        return costs;
    }

    /**
     * toModel false fills the page with copies of the settings; true takes the page's values
     * back and tells whether anything changed.
     */
    public final boolean exchange(boolean toModel, CostsPage page) {
        if (!toModel) {
            page.m_bCalcAll = m_bCalcAll;
            page.m_bAutotime = m_bAutotime;
            page.m_scrapType = m_scrapType;
            page.m_scrapPercentage = m_scrapPercentage;
            page.m_arrotondamento = m_arrotondamento;
            for (int i = 0; i < 3; i++)
                page.profileCosts[i] = new CostItem(profileCosts[i]);
            for (int i = 0; i < 5; i++)
                page.componentCosts[i] = new CostItem(componentCosts[i]);
            page.customCosts.clear();
            customCosts.forEach(ci -> page.customCosts.add(new CostItem(ci)));
            return false;
        }
        boolean changed = page.hasChanges || m_bCalcAll != page.m_bCalcAll || m_bAutotime != page.m_bAutotime
            || m_scrapType != page.m_scrapType || m_scrapPercentage != page.m_scrapPercentage
            || m_arrotondamento != page.m_arrotondamento;
        m_bCalcAll = page.m_bCalcAll;
        m_bAutotime = page.m_bAutotime;
        m_scrapType = page.m_scrapType;
        m_scrapPercentage = page.m_scrapPercentage;
        m_arrotondamento = page.m_arrotondamento;
        for (int i = 0; i < 3; i++)
            profileCosts[i] = new CostItem(page.profileCosts[i]);
        for (int i = 0; i < 5; i++)
            componentCosts[i] = new CostItem(page.componentCosts[i]);
        customCosts.clear();
        page.customCosts.forEach(ci -> customCosts.add(new CostItem(ci)));
        return changed;
    }

    /**
     * Appends the cost lines of a window (w null for loose profiles) to the material lines acc has
     * made, and sets acc's totals: unitsTotal the sum of the lines, totalCostWithQty the price
     * rounded to m_arrotondamento. wastePct is the scrap of the optimisation, used when
     * m_scrapType is set instead of m_scrapPercentage.
     */
    final void summarize(List<CutLine> lines, CostAccumulator acc, ActualWindow w, List<StockPiece> stock,
            List<AccInfo> accs, double wastePct) {
        int count = KeyP.Material.count();
        double windows = w == null ? 0 : 1;
        double area = acc.m_minQ;
        double[] minutes = { 0, w == null ? 0 : w.m_minOfficina, w == null ? 0 : w.m_minPosa,
            w == null ? 0 : w.m_minOfficina + w.m_minPosa };
        double[] fixed = new double[fixedNames.length];
        double profiles = acc.totalMaterialCost;
        double scrapPct = m_scrapType ? wastePct : m_scrapPercentage;
        double scrap = profiles * scrapPct / 100.;
        double colors = Arrays.stream(acc.colorCost).sum();
        addLine(lines, 1, 0, 0, "_Sfrido_profili", 2, scrapPct, scrap, 0, acc);
        addLine(lines, 1, 0, 1, "Colori", 0, 0, colors, 0, acc);
        double total = profiles + acc.otherCost + scrap + colors;
        for (int m = 0; m < count; m++) {
            CostItem ci = profileCosts[m];
            double base = acc.materialCost[m] + acc.materialCost[count + m] + acc.colorCost[m];
            if (ci.enabled && base != 0)
                total += fixed[m] = addLine(lines, 1, 2, m, ci.m_name, ci.unitType, ci.m_price,
                    ci.amount(base, area, 0, windows), 0, acc);
        }
        for (int i = 0; i < 4; i++) {
            CostItem ci = componentCosts[i];
            if (ci.enabled)
                total += fixed[3 + i] = addLine(lines, 1, 3, i, ci.m_name, ci.unitType, ci.m_price,
                    ci.amount(acc.otherCost, area, minutes[i], windows), ci.unitType == 3 ? minutes[i] : 0, acc);
        }
        double industrial = total;
        CostItem profit = componentCosts[4];
        if (profit.enabled)
            total += fixed[7] = addLine(lines, 1, 3, 4, profit.m_name, profit.unitType, profit.m_price,
                profit.amount(industrial, area, 0, windows), 0, acc);
        for (int i = 0; i < customCosts.size(); i++) {
            CostItem ci = customCosts.get(i);
            if (!ci.enabled)
                continue;
            double base = industrial;
            if (ci.applyToTotal && ci.classFilters != null) {
                // only the chosen company costs, profile classes and accessory classes
                base = IntStream.range(0, fixed.length).filter(k -> ci.classFilters[0].get(k)).mapToDouble(k -> fixed[k]).sum()
                    + stock.stream().filter(p -> ci.classFilters[1].get(p.order())).mapToDouble(p -> p.m_price).sum()
                    + accs.stream().filter(a -> ci.classFilters[2].get(a.order())).mapToDouble(a -> a.m_price).sum();
            }
            total += addLine(lines, 2, 1, i, ci.m_name, ci.unitType, ci.m_price, ci.amount(base, area, 0, windows), 0, acc);
        }
        if (w != null) {
            for (int i = 0; i < w.expenses.size(); i++)
                total += addLine(lines, 2, 2, i, w.expenses.get(i).name(), 0, 0, w.expenses.get(i).getPrice(), 0, acc);
            total += addLine(lines, 2, 3, 0, "Spese_infissi", 0, 0, w.extraCost, 0, acc);
        }
        int rounding = Math.max(1, m_arrotondamento);
        acc.unitsTotal = total;
        acc.totalCostWithQty = Math.round(total / rounding) * (double) rounding;
        CutLine line;
        (line = new CutLine(2, 255, 0, "Totale")).sizeSum = total;
        line.valueSum = total * acc.multiplier;
        lines.add(line);
        (line = new CutLine(2, 255, 1, "Prezzo")).sizeSum = acc.totalCostWithQty;
        line.valueSum = acc.totalCostWithQty * acc.multiplier;
        lines.add(line);
        if (area > 0) {
            // the price per square metre, weighted by the area when lines are merged
            (line = new CutLine(5, 0, 0, "Prezzo_al_mq")).sizeSum = line.valueSum = acc.totalCostWithQty / area;
            line.unitValue = area * acc.multiplier;
            lines.add(line);
        }
    }

    /** Adds a line when its amount is not zero and returns the amount. */
    private static double addLine(List<CutLine> lines, int cat, int group, int idx, String label, int unitType,
            double unitValue, double amount, double minutes, CostAccumulator acc) {
        if (amount == 0)
            return 0;
        CutLine line = new CutLine(cat, group, idx, label);
        line.unitType = unitType;
        line.unitValue = unitValue;
        line.sizeSum = amount;
        line.valueSum = amount * acc.multiplier;
        line.costSum = minutes;
        lines.add(line);
        return amount;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeBoolean(m_bCalcAll);
        out.writeBoolean(m_bAutotime);
        out.writeBoolean(m_scrapType);
        out.writeDouble(m_scrapPercentage);
        out.writeInt(m_arrotondamento);
        for (CostItem ci : profileCosts)
            ci.writeTo(out);
        for (CostItem ci : componentCosts)
            ci.writeTo(out);
        out.writeInt(customCosts.size());
        for (CostItem ci : customCosts)
            ci.writeTo(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_bCalcAll = in.readBoolean();
        m_bAutotime = in.readBoolean();
        m_scrapType = in.readBoolean();
        m_scrapPercentage = in.readDouble();
        m_arrotondamento = in.readInt();
        for (CostItem ci : profileCosts)
            ci.readFrom(in);
        for (CostItem ci : componentCosts)
            ci.readFrom(in);
        customCosts.clear();
        for (int i = in.readInt(); i > 0; i--) {
            CostItem ci = new CostItem(3, true);
            ci.readFrom(in);
            customCosts.add(ci);
        }
    }
}
