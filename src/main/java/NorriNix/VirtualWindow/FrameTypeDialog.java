/*
 * Form panel that edits a frame type and a cut angle through two combo boxes bound to the @Data
 * fields. The constructor builds the controls from those annotated fields and then installs the
 * angle item list. copySelection commits the form first, then packs the committed values into a
 * new CornerFrameSettings and stores it in classMap. Verification transfers data with an empty
 * name list.
 */
package NorriNix.VirtualWindow;

import Comps.compsarchive.KeyM;

import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.utils.ClassListMap;

import java.util.ResourceBundle;

public final class FrameTypeDialog extends FormPanel {

  private static ResourceBundle res = ResourceBundle.getBundle(
      "NorriNix.VirtualWindow.Res");

  @Data(control = DataPanel.Ctrl.ComboBox,
      format = "Controtelaio", editable = true)
  VirtualWindow.CFType m_type;

  @Data(control = DataPanel.Ctrl.ComboBoxEx, format = "Angoli_di_taglio")
  KeyM.Angle m_angleType;

  ClassListMap classMap;

  /**
   * The angle combo model is set after createControls, so the bound field gets this list.
   */
  public FrameTypeDialog() {
    super(new PanelLayout());
    setTitle(res.getString("Controtelaio"));
    createControls(getClass(), res);
    setComboModel("m_angleType", new ItemListModel(KeyM.angleItems(true)));
  }

  @Override
  public final boolean copySelection() {
    // A failed commit returns at once, so classMap is not touched.
    if (!tryCommit(true)) {
      return (false);
    }
    CornerFrameSettings s = new CornerFrameSettings();
    s.angle = m_angleType;
    s.frameType = m_type;
    // classMap is never assigned in this class, so a caller must set it before copySelection runs.
    classMap.removeAllOf(s);
    classMap.addOf(s, s);
    return (false);
  }

  @Override
  public final boolean canSwitch(boolean paste) {
    // Allowed only when paste is false.
    return (paste ? false : true);
  }

  @Override
  public final void verify(boolean is) throws DataException {
    transferData(is, this, new String[] {});
  }
}
