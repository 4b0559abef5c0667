package Comps.compsarchive;

import Comps.ArchiveIf;

import com.mirivia.storage.ConfigNode;
import com.mirivia.swingEx.icons.IconFactory;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class ArchiveIcons extends IconFactory {

    private static ConfigNode storage;

    public static void register(Component component, ConfigNode storage1) {
        // Static, so the last registration wins for all instances. register must run before any
        // icon is resolved.
        storage=storage1;
        try {
            IconFactory.install(ArchiveIcons.class,component);
        } catch (InstantiationException | IllegalAccessException ignored) {
        }
    }

    @Override
    protected final ConfigNode resolve(String drv,String name){
        // Builds the child path from the prefix and suffix of drv, then the icon name.
        return storage.getChild(ArchiveIf.prefix(drv)+"/"+ArchiveIf.suffix(drv)+name);
    }

    public static ImageIcon loadIcon(Component component,String name, int size) {
        return createIcon(component, name, size, size, ".gif");
    }
    public static BufferedImage loadImage(String name, int size){
        return IconFactory.createImage(name,40,40,".gif");
    }
}
