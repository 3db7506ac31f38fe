/*
 * Builds a modal startup dialog where the user picks a windowed size or a fullscreen mode and a
 * highscore nickname, prefilled from stored preferences. The constructor reads the "settings"
 * preferences node and the nickname keys, builds the Swing controls, and asks the highscore client
 * for a startup message, which it shows on the event thread. Launch only hides the dialog, and the
 * overridden setVisible then writes every choice back through save. Exit and closing the window
 * end the process without saving. Callers read isFullscreen and getDisplayMode once the dialog has
 * been hidden.
 */
package dorlerel.pinball;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import dorlerel.engine3d.util.ImageUtil;
import dorlerel.pinball.highscores.HighscoreClient;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

public class StartupSettings extends JDialog {
  
  /**
   * Display keys live in a child node named "settings", while the nickname keys sit directly on
   * the parent preferences node.
   */
  private static final String SETTINGS_NODE_NAME = "settings";
  private static final String FULLSCREEN = "fullscreen"; 
  private static final String WINDOWED_WIDTH = "windowed_width"; 
  private static final String WINDOWED_HEIGHT = "windowed_height"; 
  private static final String FULLSCREEN_WIDTH = "fullscreen_width"; 
  private static final String FULLSCREEN_HEIGHT = "fullscreen_height";
  
  /**
   * Holds only the modes kept by the constructor's filter, sorted by width and then height.
   */
  private final JComboBox<DisplayMode> fullscreenModes;
  private final JTextField windowedWidth;
  private final JTextField windowedHeight;
  private final JRadioButton fullscreen;
  private final JComboBox<String> nicknameChooser;
  
  
  
  /**
   * Creates the startup dialog/panel.
   */
  public StartupSettings(Theme theme, HighscoreClient highscoreClient) throws LWJGLException {
    // With a null owner and APPLICATION_MODAL, setVisible(true) blocks its caller until the dialog
    // is hidden again.
    super(null, theme.getText(Theme.Text.FULL_NAME) + " v" + Application.VERSION, ModalityType.APPLICATION_MODAL);
    
    Preferences prefs = Persistence.getPreferences();
    Preferences settingsNode = prefs.node(SETTINGS_NODE_NAME);
    boolean showFullscreen = settingsNode.getBoolean(FULLSCREEN, false);
    // Windowed sizes are stored as raw text, because save writes the fields' text without parsing
    // it; the defaults are 1280 x 720.
    String showWindowedWidth = settingsNode.get(WINDOWED_WIDTH, "1280");
    String showWindowedHeight = settingsNode.get(WINDOWED_HEIGHT, "720");
    // -1 stands for no stored fullscreen size, so no mode matches it and the desktop mode stays
    // selected.
    int showFullscreenWidth = settingsNode.getInt(FULLSCREEN_WIDTH, -1);
    int showFullscreenHeight = settingsNode.getInt(FULLSCREEN_HEIGHT, -1);
    String showNickName = prefs.get("highscore_name", System.getProperty("user.name"));
    // Names are stored separated by newlines; an empty stored value splits to a single empty
    // string, which the remove below drops, and the TreeSet removes duplicates and sorts the
    // names.
    String[] storedNames = prefs.get("highscore_all_names", "").split("\\n");
    Set<String> otherNames = new TreeSet<String>(Arrays.asList(storedNames));
    otherNames.remove("");
    
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    
    {
      JPanel gamesettings = new JPanel();
      gamesettings.setLayout(new BoxLayout(gamesettings, BoxLayout.Y_AXIS));
  
      {
        JPanel displayPanel = new JPanel();
        displayPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Resolution"));
        displayPanel.setLayout(new GridLayout(1, 2, 15, 0));
    
        
        {
          
          ButtonGroup windowedOrFullscreen = new ButtonGroup();
      
          JPanel windowedPanel = new JPanel();
          windowedPanel.setLayout(new GridBagLayout());
          JRadioButton windowed = new JRadioButton("Windowed");
          windowedOrFullscreen.add(windowed);
          // Windowed starts selected; when the stored flag selects fullscreen below, the button
          // group clears this button, so the stored choice wins.
          windowed.setSelected(true);
          windowedWidth = new JTextField(5);
          windowedHeight = new JTextField(5);
          windowedWidth.setText(showWindowedWidth);
          windowedHeight.setText(showWindowedHeight);
          // select the whole text when a size field gets the focus
          FocusAdapter focusSelector =  new FocusAdapter() {
              
              public void focusGained(FocusEvent e) {  
                  // The selectAll call is deferred until the current focus event has been handled.
                  SwingUtilities.invokeLater(new Runnable() { public void run() {  
                      ((JTextField) e.getComponent()).selectAll();  
                  }});  
              };  
          };  
          windowedWidth.addFocusListener(focusSelector);
          windowedHeight.addFocusListener(focusSelector);
          
          windowedPanel.add(windowed, new GridBagConstraints(0, 0, 2, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0 ,0), 0, 0));
          windowedPanel.add(new JLabel("Width "), new GridBagConstraints(0, 1, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0 ,0), 0, 0));
          windowedPanel.add(windowedWidth, new GridBagConstraints(1, 1, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0 ,0), 0, 0));
          windowedPanel.add(new JLabel("Height "), new GridBagConstraints(0, 2, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0 ,0), 0, 0));
          windowedPanel.add(windowedHeight, new GridBagConstraints(1, 2, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0 ,0), 0, 0));
      
          displayPanel.add(windowedPanel);
          
          JPanel fullscreenPanel = new JPanel();
          fullscreenPanel.setLayout(new GridBagLayout());
          fullscreen = new JRadioButton("Fullscreen");
          windowedOrFullscreen.add(fullscreen);
          fullscreen.setSelected(showFullscreen);
          fullscreenPanel.add(fullscreen, new GridBagConstraints(0, 0, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0 ,0), 0, 0));
    
          // offer only modes matching the desktop's color depth and refresh rate
          DisplayMode defaultMode = Display.getDesktopDisplayMode();
          // Stays the desktop mode unless a filtered mode matches the stored width and height
          // exactly; if several match, the last one found wins.
          DisplayMode selectedMode = defaultMode;
          List<DisplayMode> displayModes = new ArrayList<DisplayMode>();
          for (DisplayMode mode : Display.getAvailableDisplayModes()) {
            if (mode.getBitsPerPixel() == defaultMode.getBitsPerPixel() && 
                mode.getFrequency() == defaultMode.getFrequency()) {
              displayModes.add(mode);
              if (mode.getWidth() == showFullscreenWidth && mode.getHeight() == showFullscreenHeight) {
                selectedMode = mode;
              }
            }
          }
          
          // Sorts ascending by width, then by height, e.g. 1280x720, 1280x1024, 1920x1080.
          Collections.sort(displayModes, new Comparator<DisplayMode>() {
            @Override
            public int compare(DisplayMode m1, DisplayMode m2) {
              int dw = m1.getWidth() - m2.getWidth();
              if (dw == 0) {
                return m1.getHeight() - m2.getHeight();
              }
              return dw;
            }
          });
          
          DisplayMode[] displayModeArray = displayModes.toArray(new DisplayMode[displayModes.size()]);
  
          fullscreenModes = new JComboBox<DisplayMode>(displayModeArray);
          // Only the size is shown, since every listed mode shares the desktop's bit depth and
          // frequency.
          fullscreenModes.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
              JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, selected, focused);
              DisplayMode mode = (DisplayMode) value;
              label.setText("" + mode.getWidth() + " x " + mode.getHeight());
              return label;
            }
          });
          fullscreenModes.setSelectedItem(selectedMode);
          fullscreenPanel.add(fullscreenModes, new GridBagConstraints(0, 1, 1, 1, 1., 1., GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0 ,0), 0, 0));
          // An empty filler panel takes up the spare height, which keeps the mode list at the top.
          fullscreenPanel.add(new JPanel(), new GridBagConstraints(0, 2, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0 ,0), 0, 0));
          
          displayPanel.add(fullscreenPanel);
        }
        
        gamesettings.add(displayPanel);
      }
      
      {
        JPanel highscorePanel = new JPanel();
        highscorePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Online Highscores"));
        highscorePanel.setLayout(new GridBagLayout());
        
        highscorePanel.add(new JLabel("Nickname "), new GridBagConstraints(0, 0, 1, 1, 0., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0 ,0), 0, 0));
        // Editable, so a new name can be typed; the prototype value sets the width of the box
        // rather than its content.
        nicknameChooser = new JComboBox<String>(otherNames.toArray(new String[otherNames.size()]));
        nicknameChooser.setEditable(true);
        nicknameChooser.setPrototypeDisplayValue("0123456789");
        // Because the box is editable, a stored name shows here even when it is not among the
        // listed names.
        nicknameChooser.setSelectedItem(showNickName);
        highscorePanel.add(nicknameChooser, new GridBagConstraints(1, 0, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0 ,0), 0, 0));
        
        gamesettings.add(highscorePanel);
      }
      
      panel.add(gamesettings, BorderLayout.CENTER);
    }
    
    // This panel is only added to the dialog once a non-empty startup message arrives.
    JPanel statusPanel = new JPanel();
    statusPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    final JLabel statusMessage = new JLabel();
    statusPanel.add(statusMessage);
    
    JPanel actions = new JPanel();
    actions.setLayout(new FlowLayout());
    final JButton launchButton = new JButton("Launch game");
    JButton exitButton = new JButton("Exit");
    launchButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Hiding goes through the overridden setVisible, which saves, and releases the caller
        // blocked in setVisible(true).
        setVisible(false);
      }
    });
    exitButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Ends the process at once; save is not called.
        System.exit(0);
      }
    });
    actions.add(launchButton);
    actions.add(exitButton);
    
    panel.add(actions, BorderLayout.SOUTH);
    
    {
      final int pad = 5;
      panel.setBorder(new EmptyBorder(pad, pad, pad, pad));
    }
    
    {
      try {
        setIconImage(ImageUtil.loadImageResource("icon_32.png"));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    setContentPane(panel);

    pack();
    setLocationRelativeTo(null);
    // Deferred so that keyboard focus lands on the Launch button once the dialog is laid out.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        launchButton.requestFocus();
      }
    });
    // Closing the window exits like the Exit button, also without saving.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    // show a non-empty server message above the settings
    highscoreClient.getStartupMessages(new HighscoreClient.StartupMessageHandler() {
      @Override
      public void startupMessageReceived(final String message) {
        // The handler's work is moved onto the event thread before it touches the label, panel or
        // dialog size.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            if (!message.isEmpty()) {
              statusMessage.setText(message);
              panel.add(statusPanel, BorderLayout.NORTH);
              // Packs again so the dialog grows to fit the added message row.
              pack();
            }
          }
        });
      }
    });
  }
  
  public boolean isFullscreen() {
    return fullscreen.isSelected();
  }

  /**
   * In fullscreen mode the chosen mode is returned as it is; otherwise a mode is built from the
   * two text fields.
   */
  public DisplayMode getDisplayMode() {
    if (isFullscreen()) {
      return (DisplayMode) fullscreenModes.getSelectedItem();
    } else {
      int width;
      int height;
      try {
        width = Integer.parseInt(windowedWidth.getText());
        height = Integer.parseInt(windowedHeight.getText());
      } catch (NumberFormatException nfe) {
        width = 1280;
        height = 720;
      }
      return new DisplayMode(width, height);
    }
  }

  @Override 
  public void setVisible(boolean visible) {
    // For this modal dialog, super.setVisible(true) returns only after the dialog is hidden, so
    // the save that follows records the final choices; hiding the dialog also saves.
    super.setVisible(visible);
    save();
  }
  
  /**
   * Stores every current choice whichever mode is selected, so both the windowed text and the
   * fullscreen size survive for the next start.
   */
  private void save() {
    Preferences prefs = Persistence.getPreferences();
    Preferences settingsNode = prefs.node(SETTINGS_NODE_NAME);
    settingsNode.putBoolean(FULLSCREEN, isFullscreen());
    // Text is saved unparsed, so text that does not parse is stored too, and getDisplayMode falls
    // back to its defaults again on the next run.
    settingsNode.put(WINDOWED_WIDTH, windowedWidth.getText());
    settingsNode.put(WINDOWED_HEIGHT, windowedHeight.getText());
    DisplayMode selectedMode = (DisplayMode) fullscreenModes.getSelectedItem();
    settingsNode.putInt(FULLSCREEN_WIDTH, selectedMode.getWidth());
    settingsNode.putInt(FULLSCREEN_HEIGHT, selectedMode.getHeight());
    // The nickname is passed through GUI.validateHighscoreName before it is stored under the
    // parent node.
    prefs.put("highscore_name", GUI.validateHighscoreName((String)nicknameChooser.getSelectedItem()));
    try {
      // A flush failure is printed rather than rethrown, so hiding the dialog still completes.
      settingsNode.flush();
    } catch (BackingStoreException bse) {
      bse.printStackTrace();
    }
  }

}
