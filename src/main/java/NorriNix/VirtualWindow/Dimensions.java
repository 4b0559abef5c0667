/*
 * Holds a minimum, a maximum and an extent as plain doubles.
 */
package NorriNix.VirtualWindow;

final class Dimensions {
	double min;
	double max;
	double extent;
}
