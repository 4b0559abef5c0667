package com.mirivia.swingEx.checklist;

import com.mirivia.utils.ClassListMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A CheckList of the objects a ClassListMap holds under the given classes, all checked at first;
 * each shows as its toString.
 */
public class ObjectCheckList extends CheckList<ObjectCheckList.ObjectItem> {

    public ObjectCheckList(ClassListMap map, Class<?>[] classes) {
        super(Arrays.stream(classes).map(c -> map.getAllByName(c.getName())).filter(Objects::nonNull)
                .flatMap(ArrayList::stream).map(ObjectItem::new));
    }

    /**
     * @return the checked objects, in list order
     */
    public final List<Object> getSelectedObjects() {
        List<Object> selected = new ArrayList<>();
        for (int i = 0; i < getModel().getSize(); i++) {
            if (getModel().getElementAt(i).isSelected()) {
                selected.add(getModel().getElementAt(i).object);
            }
        }
        return selected;
    }

    public static final class ObjectItem extends CheckItem {

        private final Object object;

        ObjectItem(Object object) {
            super(object.toString(), true);
            this.object = object;
        }
    }
}
