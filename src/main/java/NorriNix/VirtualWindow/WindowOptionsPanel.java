package NorriNix.VirtualWindow;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyS;

import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.PanelLayout;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Core properties panel for a wing.
 */
public final class WindowOptionsPanel
extends FormPanel{
  /**
   * The listeners below dereference wing, so the owner must set wing before the user can press a
   * button or change the combo.
   */
  public WindowOptionsPanel(){
    super(new PanelLayout());
    //Window handle.
    JPanel handlePanel=new JPanel();
    setBorderTitle(handlePanel,res.getString("Maniglia"));
    // There is no bounds check here. The handle stays within handleMin..handleMax only because
    // refreshHandleButtons disables the button at the limit.
    handleDownButton.addActionListener((e) -> {
      --wing.m_handle;
      refreshHandleButtons();
    });
    handlePanel.add(handleDownButton);
    handleUpButton.addActionListener((e) -> {
      ++wing.m_handle;
      refreshHandleButtons();
    });
    handlePanel.add(handleUpButton);
    add(handlePanel);
    //opening direction.
    add(new JLabel(res.getString("Apertura")));
    openingCombo.addActionListener((e) -> {
      // Index 0 clears bit 0 of the wing flags and any other index sets it. verify selects the
      // index from flags&1, so the combo and the bit stay in sync.
      if(openingCombo.getSelectedIndex()>0)
        wing.flags|=1;
      else
        wing.flags&=~1;
      if(panel!=null)
        panel.repaint(repaintArea);
    });
    add(openingCombo);
    // This builds the controls for the @Data fields. The combo models and field listeners below
    // look those controls up by field name.
    createControls(this.getClass(),res);
    setComboModel("m_angleType",new ItemListModel(KeyM.angleItems(true)));
    setComboModel("m_rabbetAngle",new ItemListModel(KeyM.angleItems(true)));
    setComboModel("m_t2cp",new ItemListModel(KeyS.t2cpItems()));
    // A false wing excludes tilt-turn and the closing rod. Unchecking it gives m_tiltTurn back
    // tiltDefault, not an unconditional enable.
    addChangeListener("m_bFalse",(fixedCb) -> {
      boolean sel=((JCheckBox)fixedCb).isSelected();
      //if the fixed panel is checked, disable all others.
      if(sel){
        ((JCheckBox)getControl("m_tiltTurn")).setSelected(false);
        setControlEnabled("m_tiltTurn",false);
        ((JCheckBox)getControl("m_bCR")).setSelected(false);
        setControlEnabled("m_bCR",false);
      }
      else{
        setControlEnabled("m_tiltTurn",tiltDefault);
        setControlEnabled("m_bCR",true);
      }
    });
    // Tilt-turn forces the first opening choice and locks the combo. Unchecking re-enables the
    // combo only if comboEnabled allows it.
    addChangeListener("m_tiltTurn",(tiltCb) -> {
      if(((JCheckBox)tiltCb).isSelected()){
        openingCombo.setSelectedIndex(0);
        openingCombo.setEnabled(false);
      }
      else{
        openingCombo.setEnabled(comboEnabled);
      }
    });
  }

  /**
   * Down is enabled only above handleMin and up only below handleMax. For example, with limits
   * 0..3 and handle 0, only ">" is enabled.
   */
  private void refreshHandleButtons(){
    //Enable only possible buttons.
    handleDownButton.setEnabled(wing.m_handle>handleMin);
    handleUpButton.setEnabled(wing.m_handle<handleMax);
    if(panel!=null)
      panel.repaint(repaintArea);
  }

  /**
   * A non-apply call loads the controls once from wing, guarded by loaded. Every non-apply call
   * then refreshes the handle buttons before transferData.
   */
  @Override
  public final void verify(boolean apply) throws DataException{
    //Load the data before verification.
    if(!apply){
      if(!loaded){
        setControlEnabled("m_chiusura",closeDefault);
        // This reads m_tiltTurn as it stands at load time, so a tilt-turn wing starts with the
        // combo disabled.
        openingCombo.setEnabled(comboEnabled&&!m_tiltTurn);
        setControlEnabled("m_tiltTurn",tiltDefault);
        //Fill in the opening combo with the options (which depend on the structure).
        if(wing instanceof SashPivoting)
          openingCombo.setModel(new DefaultComboBoxModel<>(new String[]{
            res.getString("Verticale"),res.getString("Orizzontale")
          }));
        else
          openingCombo.setModel(new DefaultComboBoxModel<>(new String[]{
            res.getString("Interna"),res.getString("Esterna")
          }));
        setControlEnabled("m_rabbetAngle",wing instanceof SashWindDoor);
        setControlEnabled("m_t2cp",wing.hasSharedRabbet);
        // The joint option does not apply to pivoting or shutter sashes.
        setControlEnabled("m_bRip",!(wing instanceof SashPivoting)&&!(wing instanceof SashShutter));
        //the bottom profile choice depends on the wing's bottom profile.
        setControlEnabled("m_skirting",wing.wingMoved&&wing.firstHorizontalCorner()>=0&&
         (wing.isEmptyUse(wing.firstHorizontalCorner())||wing.useOf(wing.firstHorizontalCorner())==ArchiveIf.Use.Threshold));
        //Select the current item.
        openingCombo.setSelectedIndex(wing.flags&1);
        // The false-wing option is offered only when the wing has a fixed side.
        setControlEnabled("m_bFalse",wing.hasFixedSide());
        //setup list.
        setComboModel("m_drip",new ItemListModel(
         Arrays.stream(VWSash.Drip.values()).map((task) -> {
          // Ordinal bit 0 requires allowOddDrip and bit 1 requires allowEvenDrip. Ordinal 0 is
          // always enabled, and ordinal 3 needs both flags.
          return new ComboItem<>(
           task,
           ((task.ordinal()&1)==0||allowOddDrip)&&((task.ordinal()&2)==0||allowEvenDrip)
          );
        })));
        // This is set before the refresh so that later verify calls skip reloading and keep the
        // user's edits.
        loaded=true;
      }
      //I can update only once the data is loaded - not before!
      refreshHandleButtons();
    }
    //Verify the panel's data.
    transferData(apply,this,new String[0]);
  }

  /**
   * The byte is the index into options, so 0 or 1 here.
   */
  @Data(control=Ctrl.ComboBox,format="Tipo_di_chiusura",options={"Cremonese","Serratura"})
  public byte m_chiusura;
  @Data(control=Ctrl.ComboBoxEx,format="Angoli_di_taglio")
  public KeyM.Angle m_angleType;
  @Data(control=Ctrl.ComboBoxEx,format="Gocciolatoio")
  VWSash.Drip m_drip;
  @Data(control=Ctrl.ComboBoxEx,format="Accoppiamento_cent_")
  KeyS.T2cp m_t2cp;
  @Data(control=Ctrl.ComboBoxEx,format="Tagli_battuta")
  KeyM.Angle m_rabbetAngle;
  /**
   * The byte is the index into options, so 0..2 here.
   */
  @Data(control=Ctrl.ComboBox,format="Profilo_inferiore",
   options={"Anta","Zoccolo","Zoccolo_battuta"})
  byte m_skirting;
  @Data(control=Ctrl.CheckBox,format="Raccordo")
  boolean m_bRip;
  @Data(control=Ctrl.CheckBox,format="Asta_di_chiusura")
  public boolean m_bCR;
  @Data(control=Ctrl.CheckBox,format="Anta_finta")
  public boolean m_bFalse;
  //tilt-turn option.
  @Data(control=Ctrl.CheckBox,format="Anta_ribalta")
  public boolean m_tiltTurn;
  //wing this panel edits. This is null until set by the owner.
  public VWWing wing;
  //panel to repaint.
  public JPanel panel;
  //area to be repainted.
  public Rectangle repaintArea;
  //which drip kinds are allowed.
  boolean allowOddDrip;
  boolean allowEvenDrip;
  //whether the opening combo may be enabled.
  public boolean comboEnabled;
  //enabled state of the tilt-turn and closing type options.
  public boolean tiltDefault;
  public boolean closeDefault;
  //set once the data is loaded.
  public boolean loaded;
  //handle position limits.
  public int handleMax,handleMin;
  /**
   * One bundle is shared by all instances and is loaded with the class.
   */
  private static ResourceBundle res=ResourceBundle.
   getBundle("NorriNix.VirtualWindow.Res");
  private final JButton handleDownButton=new JButton("<");
  private final JButton handleUpButton=new JButton(">");
  private final JComboBox<String> openingCombo=new JComboBox<>();
}
