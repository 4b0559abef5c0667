package Comps.Scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Accessory choices of one selection, indexed by scheme: for each scheme a map from section code
 * ("" for any section) to the chosen accessories. Schemes without choices hold null.
 */
public class AccSubChoices extends ArrayList<HashMap<String, List<AccChoice>>> {
    static final long serialVersionUID = 1L;

    /**
     * @return the choices of scheme i, or null when there are none
     */
    public final HashMap<String, List<AccChoice>> map(int i) {
        return i < size() ? get(i) : null;
    }

    /**
     * Scheme i must have a map.
     */
    public final boolean isEmpty(int i) {
        return get(i).isEmpty();
    }

    /**
     * Stores map as the choices of scheme i, growing the list when needed.
     */
    public final void adjustSize(HashMap<String, List<AccChoice>> map, int i) {
        while (size() <= i)
            add(null);
        set(i, map);
    }
}
