/*
 * Describes an accessory line that is a Piece with a name, size, pack quantity, weight and running
 * totals. merge folds another line's count, amount and price into this one, in a way chosen by an
 * export type, while matches and equals decide which lines count as the same one. getUnit maps
 * group onto a KeyA.UM value, and the format methods use that unit to pick how many decimals to
 * show. Only some fields survive Externalizable writing and reading.
 */
package BestFit;

import Comps.compsarchive.KeyA;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

/**
 * Piece extension
 */
public class AccInfo extends Piece implements Externalizable{
	static final long serialVersionUID = 1L;

	/**
	 * Externalizable needs this public no-argument constructor; readExternal then fills in the
	 * fields it reads.
	 */
	public AccInfo(){}

    public String   m_name;
    public RealPoint   m_size;
    public double   m_confezione;

    public String      label;
    public double			factor;
    public double      m_peso;
    public double      totalPrice;
    public double      count;
    public double      amount;

    /**
     * Orders by m_name alone, so two lines that equals treats as different can compare as equal
     * here. A null m_name on this object throws.
     */
    @Override
    public int compareTo(Object o) {
        return m_name.compareTo(((AccInfo)o).m_name);
    }

    /**
     * Copies every field one by one. m_size gets its own RealPoint, so changing the copy's size
     * leaves the source unchanged.
     */
    public AccInfo(AccInfo i){
        super();
        m_label = i.m_label;
        m_descrizione = i.m_descrizione;
        m_finish = i.m_finish;
        m_rif = i.m_rif;
        m_price = i.m_price;
        m_count = i.m_count;
        m_code = i.m_code;
        m_name = i.m_name;
        group = i.group;
        index = i.index;
        if(null!=i.m_size)
            m_size = new RealPoint(i.m_size);
        m_family = i.m_family;
        m_confezione = i.m_confezione;
        label = i.label;
        factor =i.factor;
        m_peso = i.m_peso;
        totalPrice = i.totalPrice;
        count = i.count;
        amount =  i.amount;
    }

    /**
     * The key is the count formatted as a string, so lines with the same count share a key.
     */
    @Override
    public final String key(){ return Utils.formatNumber(count);}


    /**
     * Folds the line p into this one. p must be an AccInfo, or the cast throws. Type 0 sums count,
     * amount and price. Type 1 also adds p's price to totalPrice and adds a unit price scaled by
     * amount, for example price 10 with amount 3 and count 2 adds 15. Type 2 weights amount by
     * factor. Type 3 adds p's amount, not its count, to count. Any other type changes nothing.
     */
    @Override
    public final void merge(Piece p, int expType) {
        AccInfo i = (AccInfo) p;
        switch (expType) {
            case 0:
                count += i.count;
                amount += i.amount;
                m_price += i.m_price;
                break;
            case 1:
                count += i.count;
                amount += i.amount;
                totalPrice += i.m_price;
                m_price += i.m_price * i.amount / i.count;
                break;
            case 2:
                count += i.count;
                amount += i.amount * i.factor;
                m_price += i.m_price;
                break;
            case 3:
                count += i.amount;
                amount += i.amount * i.factor;
                m_price += i.m_price;
                break;
        }
    }
    
    /**
     * group values start after the Materials constants: a group equal to the number of those
     * constants maps to the first KeyA.UM value. A smaller group gives a negative index, and that
     * throws.
     */
    public final KeyA.UM getUnit(){
        return KeyA.UM.values()[group - MaterialParam.Materials.values().length];
    }

    public final String formatSize() {
        // Only area units have a size to show; a sum of items (a totals row) has none.
        if(getUnit() == KeyA.UM.mq && m_size != null)
            return Utils.formatGrouped(m_size.x, 0) + " x " + Utils.formatGrouped(m_size.y, 0);
        else return "";
    }

    /**
     * Linear (ml) and area (mq) units show two decimals and other units show none. formatCount
     * below follows the same rule.
     */
    public final String formatAmount() {
        return Utils.formatGrouped(amount, (getUnit() == KeyA.UM.ml || getUnit() == KeyA.UM.mq) ? 2 : 0);
    }
    public final String formatCount() {
        return Utils.formatGrouped(count, (getUnit() == KeyA.UM.ml || getUnit() == KeyA.UM.mq) ? 2 : 0);
    }


    /**
     * Compares only code, finish and rif, not size. Any of these being null on this object throws.
     */
    @Override
    public final boolean matches(Piece p){
        if(m_code.compareTo(p.m_code) == 0 && m_finish.compareTo(p.m_finish) == 0 && m_rif.compareTo(p.m_rif) == 0)
            return true;
        return false;
    }

    /**
     * Unlike matches, also needs equal sizes, with two null sizes counting as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AccInfo))
            return false;
        AccInfo ais = (AccInfo) obj;

        if (m_code.equals(ais.m_code) && m_finish.equals(ais.m_finish)
                && m_rif.equals(ais.m_rif) && (m_size == null ? ais.m_size == null
                        : ais.m_size != null && m_size.equalsPoint(ais.m_size)) ) return true;

        return false;
    }

    /**
     * Hashes the same four fields that equals compares, so equal lines get equal hashes. A null
     * field adds 0.
     */
    @Override
    public int hashCode() {
        int result = 5;
        int seed = 29;

        result = seed * result + Objects.hashCode(m_code);
        result = seed * result + Objects.hashCode(m_finish);
        result = seed * result + Objects.hashCode(m_rif);
        result = seed * result + Objects.hashCode(m_size);
        return result;
    }

    /**
     * Writes only seven fields. readExternal must read them in this exact order. Unwritten fields
     * such as count, m_price and factor come back at their defaults.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(m_code);
        out.writeObject(m_name);
        out.writeDouble(m_confezione);
        out.writeObject(m_descrizione);
        out.writeObject(m_finish);
        out.writeDouble(amount);
        out.writeObject(m_size);

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_code = (String) in.readObject();
        m_name = (String) in.readObject();
        m_confezione = in.readDouble();
        m_descrizione = (String) in.readObject();
        m_finish = (String) in.readObject();
        amount = in.readDouble();
        m_size = (RealPoint) in.readObject();
    }

}
