/*
 * A combo box of icons, where Type ties each list style to an icon loaded from a ResourceHandler
 * image and a height of 16, 32 or 64.
 */
package com.mirivia.swingEx.table;

import com.mirivia.utils.ResourceHandler;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;

public final class TableType extends JComboBox<ImageIcon> {


    public enum Type {
        LIST(ResourceHandler.Img.IMG_LIST_NO, 16),
        S_ICON(ResourceHandler.Img.IMG_LIST_MID, 32),
        L_ICON(ResourceHandler.Img.IMG_LIST_BIG, 64);

        private final ImageIcon icon;
        final int height;

        Type(ResourceHandler.Img img, int height) {
            // Each icon is built once, when the Type enum is first initialised.
            this.icon = new ImageIcon(img.getImage());
            this.height = height;
        }
    }


}
