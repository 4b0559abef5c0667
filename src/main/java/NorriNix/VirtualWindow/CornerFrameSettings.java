/*
 * Holds a frame type and a cut angle. applyTo copies both onto a VirtualWindow, and toString
 * returns a string from the package resource bundle.
 */
package NorriNix.VirtualWindow;

import Comps.compsarchive.KeyM;

import java.util.ResourceBundle;

public class CornerFrameSettings {

  private static ResourceBundle res = ResourceBundle.getBundle(
      "NorriNix.VirtualWindow.Res");

  VirtualWindow.CFType frameType;

  KeyM.Angle angle;

  public final void applyTo(VirtualWindow v) {
    v.setAngle(angle);
    v.setCFType(frameType);
  }

  @Override
  public String toString() {
    return (res.getString("Controtelaio"));
  }
}
