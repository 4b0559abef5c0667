/*
 * Toggle button that shows only an icon. It draws a raised bevel when unselected and a lowered one
 * when selected, and it can switch its tooltip with the selection. Each constructor with arguments
 * ends in setup, which sets the border, keeps clicks from taking focus and registers the button as
 * its own item listener. itemStateChanged then swaps the tooltip, but only when setup was given a
 * selected tip.
 */
package com.mirivia.swingEx.buttons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * implementazione di una JToggleButton con solo icona
 * con tool tip differenziati in funzione dell'essere selezionato o meno
 */
public class IconToggleButton extends JToggleButton implements ItemListener {
    
  /**
   * Both borders report these fixed 5-pixel insets, so the button keeps its size when the bevel
   * flips.
   */
  private static final Insets MARGINS = new Insets(5, 5, 5, 5);
  private static final Border RAISED_BORDER = new BevelBorder(BevelBorder.RAISED) {
    @Override
    public final Insets getBorderInsets(Component c) { return MARGINS; }
  };
  private static final Border LOWERED_BORDER = new BevelBorder(BevelBorder.LOWERED) {
    @Override
    public final Insets getBorderInsets(Component c) { return MARGINS; }
  };
    
  private String unselectedToolTip,selectedToolTip;
    
  /**
   * abbellimenti generali
   * comuni ai costruttori
   */
  public final void setup(String toolTip,String selectedTip) {
    // The raised border gives the insets for layout; paintBorder picks the bevel actually drawn.
    setBorder(RAISED_BORDER);
    setRequestFocusEnabled(false);
    addItemListener(this);
    // Both tips are stored only with a non-null selectedTip. Otherwise itemStateChanged leaves the
    // tooltip as set here.
    if (selectedTip != null) {
      selectedToolTip = selectedTip; unselectedToolTip = toolTip; }
    if (toolTip != null)
      setToolTipText(toolTip);
  }
    
  /**
   * Skips setup, so callers must run it to get the borders, listener and tooltips.
   */
  public IconToggleButton() {}
  public IconToggleButton(Action a) {
    super(a);
    // Icon and tooltip come from the action's small icon and short description. The text is
    // cleared so only the icon shows.
    setIcon((Icon)a.getValue(Action.SMALL_ICON));
    setText("");
    setup((String)a.getValue(Action.SHORT_DESCRIPTION),null);
  }
  private IconToggleButton(Icon normalIcon,Icon selectedIcon,String toolTip,String selectedTip) {
    super(normalIcon);
    setup(toolTip,null);
  }
  public IconToggleButton(Icon normalIcon, String toolTip) {
    this(normalIcon,null,toolTip,null);
  }
   
  @Override
  protected void paintBorder(Graphics g) {
    Border border;
    // Draws over the whole component bounds, lowered while selected.
    if (isSelected()) border = LOWERED_BORDER;
    else border = RAISED_BORDER;
    border.paintBorder(this,g,0,0,getWidth(),getHeight());
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    if (selectedToolTip != null)
      setToolTipText(isSelected() ? selectedToolTip : unselectedToolTip);
  }
  
}
