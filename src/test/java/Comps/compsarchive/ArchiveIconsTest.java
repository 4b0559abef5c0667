package Comps.compsarchive;

import static org.junit.jupiter.api.Assertions.*;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveIconsTest {
	@TempDir
	Path dir;

	@Test
	void stockPieceImageIsTurnedAndMirrored() throws Exception {
		// A blue 4x4 image of section ABCX1 with its top-left pixel red.
		BufferedImage gif = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 4; y++)
				gif.setRGB(x, y, (x == 0 && y == 0 ? Color.RED : Color.BLUE).getRGB());
		Files.createDirectories(dir.resolve("ABC"));
		ImageIO.write(gif, "gif", dir.resolve("ABC/X1.gif").toFile());
		ArchiveIcons.register(null, new StorageFactory.Provider(StorageFactory.FactoryType.file, dir.toString(), null)
				.open(null, false, 0, null).getNode(""));

		Dimension size = new Dimension(4, 4);
		assertEquals(Color.RED.getRGB(), ArchiveIcons.createIcon("ABCX1", size, 0, new RealPoint(1, 1)).getRGB(0, 0));
		// A quarter turn brings the corner to the top right, a negative y factor to the bottom left.
		assertEquals(Color.RED.getRGB(), ArchiveIcons.createIcon("ABCX1", size, 1, new RealPoint(1, 1)).getRGB(3, 0));
		assertEquals(Color.RED.getRGB(), ArchiveIcons.createIcon("ABCX1", size, 0, new RealPoint(1, -1)).getRGB(0, 3));
		assertNull(ArchiveIcons.createIcon("ABCX2", size, 0, new RealPoint(1, 1)));
	}
}
