/*
 * Window without decorations that shows an optional image and a status line, centred on screen,
 * while the application loads. The mode picks the two BorderLayout regions for image and message.
 * left_center with an image also adds an animated BusyIcon below them. open shows the window and
 * starts the animation, and close stops it and hides the window, so the splash also works in
 * try-with-resources. setMessage keeps the base text and replaces only the detail after the colon.
 */
package com.mirivia.swingEx.apps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.border.CompoundBorder;

public final class Splash extends JWindow implements AutoCloseable {
  
  private final JLabel messageLabel;
  private final JPanel contentPanel;
  private final String text;

  public static enum Mode {
    center_up(new String[]{"Center","North"}),
    left_center(new String[]{"West","Center"});
    /**
     * First entry is the region for the image, second for the message: center_up puts the message
     * north of a centred image, left_center puts the image west of a centred message.
     */
    private final String disp[];
    private Mode(String[] dispositions) { disp = dispositions; }
  };
  
  private BusyIcon busyIcon = null;
  
  public Splash(ImageIcon splashImage,String detailText,String baseText,Mode mode) {
    // Owned by the most recently created AppFrame, or by no frame if none exists yet.
    super(AppFrame.getInstance());
    CompoundBorder border = BorderFactory.createCompoundBorder(
      BorderFactory.createEmptyBorder(5, 5, 5, 5),
      BorderFactory.createLineBorder(Color.gray,2));
    contentPanel = new JPanel(new BorderLayout());
    contentPanel.setBorder(border);
    
    if (splashImage != null) {
      JLabel label = new JLabel(splashImage);
      label.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      contentPanel.add(label,mode.disp[0]);
    }
    text = baseText;
    messageLabel = new JLabel(text + " : " + detailText);
    messageLabel.setHorizontalAlignment(JLabel.CENTER);
    contentPanel.add(messageLabel,mode.disp[1]);
    if ((mode == Mode.left_center) && (splashImage != null)) {
      // The busy bar is four times the image width and 20 pixels high, e.g. 400 by 20 for a
      // 100-pixel image.
      busyIcon = new BusyIcon(new Dimension(4*splashImage.getIconWidth(),20));
      JLabel busyLabel = new JLabel(busyIcon);
      busyIcon.setComponent(busyLabel);
      contentPanel.add(busyLabel,BorderLayout.SOUTH);
    }
    contentPanel.updateUI();
    getContentPane().add(contentPanel);
    pack();

    // Center it:
    Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
    // Centring uses the packed size, so it must follow pack.
    setLocation((ss.width/2)-(getSize().width/2),
                (ss.height/2)-(getSize().height/2));
  }

  public final void setMessage(String m) { messageLabel.setText(text + " : " + m); }
  public final void open() {
    setVisible(true); if (busyIcon != null) busyIcon.start();
  }
  
  @Override
  public final void close() {
    if (busyIcon != null) busyIcon.stop();
    setVisible(false);
  }
  
}
