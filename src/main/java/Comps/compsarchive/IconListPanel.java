package Comps.compsarchive;

import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.ItemDecoration;

import javax.swing.ListModel;

/**
 * Both constructors set the same fixed cell size, so the list does not measure each cell through
 * the renderer.
 */
public class IconListPanel<T extends ItemDecoration> extends IconList<T>{

	public IconListPanel(boolean twoLines){
		super(twoLines);
        // fixed cell size of 60x80 px
        getList().setFixedCellWidth(60);
        getList().setFixedCellHeight(80);
	}
	public IconListPanel(ListModel<T> model,boolean twoLines){
		super(model, twoLines);
        // fixed cell size of 60x80 px
        getList().setFixedCellWidth(60);
        getList().setFixedCellHeight(80);
	}
}
