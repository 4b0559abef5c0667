package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.ConfigNode;
import com.mirivia.swingEx.icons.IconFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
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
    protected final ConfigNode resolve(String name,String ext){
        // Builds the child path from the prefix and suffix of name, then the extension.
        return storage.getChild(ArchiveIf.prefix(name)+"/"+ArchiveIf.suffix(name)+ext);
    }

    public static ImageIcon loadIcon(Component component,String name, int size) {
        return createIcon(component, name, size, size, ".gif");
    }
    public static BufferedImage loadImage(String name, int size){
        return IconFactory.createImage(name,size,size,".gif");
    }
    /**
     * The image of code turned by orientation quarter turns and scaled by scale about its centre
     * (a negative factor mirrors it); null when there is none.
     */
    public static BufferedImage createIcon(String code, Dimension size, int orientation, RealPoint scale){
        BufferedImage source=IconFactory.createImage(code, size.width, size.height, ".gif");
        if(source==null)
            return null;
        BufferedImage image=new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g=image.createGraphics();
        g.translate(size.width/2.0, size.height/2.0);
        g.rotate(Math.toRadians(90*orientation));
        g.scale(scale.x, scale.y);
        g.drawImage(source, -size.width/2, -size.height/2, null);
        g.dispose();
        return image;
    }
}
