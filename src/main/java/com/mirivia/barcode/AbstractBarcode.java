/*
 * Base for barcode symbologies, with a static entry point that renders text to an image.
 * bindComboBox fills a combo box with the known symbologies and, on each selection, builds a fresh
 * instance into the shared current field. create then sizes that instance, checks the text with
 * isValid and calls paint, which makes a BarcodeWriter; the writer calls encode, whose result
 * sizes the image, before paint draws runs and then the text. The base encode throws, so a
 * subclass must override it and leave runs set, for example through sizeOf.
 */
package com.mirivia.barcode;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public abstract class AbstractBarcode {

    enum Codes {
        CODE39("Code39", Code39Barcode.class),
        CODE128("Code128", Code128Barcode.class);

        private final String code;
        private final Class<? extends AbstractBarcode> barcodeClass;

        private Codes(String code, Class<? extends AbstractBarcode> barcodeClass) {
            this.code = code;
            this.barcodeClass = barcodeClass;
        }

        /**
         * The short name is what the combo box shows for each entry.
         */
        @Override
        public final String toString() { return code; }
    }
    
    public static void bindComboBox(JComboBox codeBox, int standardCodeIndex) {
        codeBox.setModel(new DefaultComboBoxModel<Codes>(Codes.values()));
        // Each selection makes a new instance through the no-argument constructor; if that fails,
        // current keeps its previous value.
        codeBox.addActionListener(e -> {
            Codes selectedBarcode = ((Codes) ((JComboBox) e.getSource())
                    .getSelectedItem());
            if (selectedBarcode == null) {
                return;
            }
            try {
                current = selectedBarcode.barcodeClass.newInstance();
            } catch (Exception err) {
                return;
            }
        });
        // The listener is attached first so that a selection event raised by this call can set
        // current.
        codeBox.setSelectedIndex(standardCodeIndex);
    }

    boolean isEnlarged() {
        return false;
    }

    // modes
    static final int BOTH = 0;
    static final int TOP = 1;
    static final int BOTTOM = 2;
    
    double height = 15;
    int mode = BOTTOM;
    double fontSize = 2.821869488536155;
    String fontName = "Helvetica";
    double moduleSize;
    boolean hasChecksum = false;
	double minModuleWidth;
	double maxModuleWidth;
	String text;
    BarcodeWriter writer;

    final double getScaledFontSize() {
        // An enlarged barcode gets a text band 1.3 times taller, so 2.0 becomes 2.6.
        return isEnlarged() ? fontSize * 1.3 : fontSize;
    }
    
    final double getHeight() {
        // Total height is the bar height plus the text band.
        return height + getScaledFontSize();
    }

	abstract double getModuleWidth(int segment);

	/**
	 * Widths in modules of the bars and spaces, in turn from a bar, as encode left them.
	 */
	int[] runs;

	/**
	 * Draws runs through a BarcodeWriter, then the text.
	 */
	void paint(BarcodeGraphics barcodeGraphics, String barcodeText) {
		writer = new BarcodeWriter(this, barcodeGraphics);
		writer.setEncodedText(barcodeText, barcodeText);
		for (int i = 0; i < runs.length; i++) {
			writer.drawBar(i % 2 == 0, runs[i]);
		}
		writer.drawText();
	}

	/**
	 * Keeps the runs of modules (true for a bar) and gives their size with the text band.
	 */
	final BarcodeSize sizeOf(boolean[] modules) {
		int n = 0;
		runs = new int[modules.length];
		for (int i = 0; i < modules.length; i++) {
			// Run-length encodes the modules: [true, true, false, true] gives runs [2, 1, 1];
			// paint reads even indices as bars, so the array must start with a bar. An empty array
			// gives no runs and width 0.
			if (i > 0 && modules[i] == modules[i - 1])
				runs[n - 1]++;
			else
				runs[n++] = 1;
		}
		runs = Arrays.copyOf(runs, n);
		double width = 0;
		for (int run : runs) {
			// Each run's width comes from getModuleWidth, which receives the run length.
			width += getModuleWidth(run);
		}
		return new BarcodeSize(width, getHeight(), width, getHeight(), moduleSize);
	}
	
	BarcodeSize encode(String asciiText) {
		throw new UnsupportedOperationException("NYI");
	}

    /**
     * Shared by all callers; create returns null until a selection has set it.
     */
    private static AbstractBarcode current = null;
    int usageCount = 0;
	abstract boolean isValid(String str);

    public static BufferedImage create(String barcodeText, int orientation, double w, double h) {
        if (current == null) {
            return null;
        }
        // Converts w from units at 150 per inch to millimetres, the inverse of the scaling in
        // BarcodeGraphics.prepare; w = 150 gives 25.4.
        current.moduleSize = w * 25.4 / 150;
        // Subtracting the text band makes getHeight equal h; both fields change even if the text
        // is then rejected.
        current.height = h - current.getScaledFontSize();
        // An unsupported orientation throws here, before the text is checked.
        BarcodeGraphics barcodeGraphics = new BarcodeGraphics(null, orientation);
        if (barcodeText == null || barcodeText.length() == 0
                || ! current.isValid(barcodeText)) {
            return null;
        }
        else {
            AbstractBarcode bc = current;
            bc.paint(barcodeGraphics, barcodeText);
        }
        return barcodeGraphics.image;
    }

}
