/*
 * Lists every wire connection of the current control program and highlights the chosen one on the
 * canvas. Refresh walks the program's logic list with a ConnectionWalker callback that numbers
 * each connection and collects its junction containers, filling the left list of a split pane.
 * Picking a connection fills the right list with its containers and marks them all for
 * highlighting. Picking entries on the right narrows the marked set and scrolls the canvas to the
 * first one. While the tab is shown the panel is a canvas post-decorator, painting the shared
 * selectedJunctionContainers list in cyan. The divider position and the multiblock option are kept
 * in user preferences.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.connection.ConnectionWalker;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.SelectionObserver;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

  /*
   * Displays the connections in a graph and allows the highlighting of them.
   */
public class ConnectionViewPanel implements LogicBlockCanvas.Decorator, SelectionObserver, ActiveControlProgramObserver, DebugTab
{
  private JPanel mainPanel = new JPanel(new BorderLayout());
  private JList connectionsList;
  private DefaultListModel connectionsModel;
  private JList connectionsContainerList;
  private DefaultListModel connectionsContainerModel;
  private JSplitPane splitter;
  private LogicBlockCanvas logicBlockCanvas;
  private JFrame frame;
  /**
   * Read only when the walker is reset, so toggling it has no effect until the next Refresh.
   */
  private JCheckBox stepThroughMultiblocksCheckBox = new JCheckBox("Step Through Multiblocks");
  private ControlProgramViewInfoLord controlProgramViewInfoLord;
  private static final String SPLITTER_LOCATION_PREF = "splitter-location";
  private static final String STEP_THROUGH_MULTIBLOCK_PREF = "step-through-multiblock";
  /**
   * Tracks the logic block of the active control program; paintDecorator compares it by identity
   * with the block being painted.
   */
  private LogicBlock currentLogicBlock;
  /**
   * Shared by both list handlers and paintDecorator: each selection change clears and refills it,
   * then repaints.
   */
  private List<JunctionContainer> selectedJunctionContainers = new ArrayList<JunctionContainer>();
  /**
   * One walker is reused across refreshes; populate resets it before every walk so old connections
   * and numbering do not carry over.
   */
  private MyConnectionWalker walker;

  public ConnectionViewPanel(Foundation foundation, LogicBlockCanvas logicBlockCanvas, JFrame frame,
                             ControlProgramViewInfoLord controlProgramViewInfoLord)
  {
    this.logicBlockCanvas = logicBlockCanvas;
    this.frame = frame;
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    walker = new MyConnectionWalker();

    // Runs before the observers are registered, so the lists and splitter exist before any
    // notification can touch them.
    setupUI();

    controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
    // Seeds the tracked block from the lord so painting can match before any activation notice
    // arrives.
    this.currentLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
    foundation.getServiceDirector().getService(SelectionService.class).
       addSelectionObserver(this, true);
  }

  public JPanel getMainPanel()
  {
    return mainPanel;
  }

  /**
   * Saves the settings and detaches the decorator so the canvas stops calling paintDecorator for a
   * hidden tab; pairs with aboutToBeDisplayed.
   */
  public void aboutToBeClosed()
  {
    saveSettings();
    logicBlockCanvas.removePostDecorator(this);
  }

  public void aboutToBeDisplayed()
  {
    logicBlockCanvas.addPostDecorator(this);
  }

  public String getName()
  {
    return "Connections";
  }

  private void setupUI()
  {
    mainPanel.add(getButtonPanel(), BorderLayout.NORTH);
    mainPanel.add(getConnectionsPanel(), BorderLayout.CENTER);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // Must follow getConnectionsPanel, because restoreSettings reads and sets the splitter created
    // there.
    restoreSettings();
  }

  private Component getButtonPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    JButton refreshButton = new JButton(new AbstractAction("Refresh")
    {
      public void actionPerformed(ActionEvent e)
      {
        populate();
      }
    });
    JButton showFocusedButton = new JButton(new AbstractAction("Highlight Focused Object")
    {
      public void actionPerformed(ActionEvent e)
      {
        highlightFocusedObject();
      }
    });

    panel.add(refreshButton);
    panel.add(Box.createHorizontalStrut(10));
    panel.add(stepThroughMultiblocksCheckBox);
    panel.add(Box.createHorizontalStrut(10));
    panel.add(showFocusedButton);
    panel.add(Box.createHorizontalGlue());
    panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    return panel;
  }

  private Component getConnectionsPanel()
  {
    splitter = new JSplitPane();
    connectionsModel = new DefaultListModel();
    connectionsContainerModel = new DefaultListModel();

    connectionsList = new JList(connectionsModel);
    connectionsContainerList = new JList(connectionsContainerModel);

    connectionsList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Ignores intermediate events during a drag so the container list is rebuilt once per
        // finished selection.
        if (!e.getValueIsAdjusting())
        {
          populateConnectionContainers();
        }
      }
    });
    connectionsContainerList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        if (!e.getValueIsAdjusting())
        {
          handleConnectionListSelectionChange();
        }
      }
    });

    splitter.setLeftComponent(new JScrollPane(connectionsList));
    splitter.setRightComponent(new JScrollPane(connectionsContainerList));
    // This width also serves as the default for restoreSettings when no divider preference is
    // stored yet.
    splitter.setDividerLocation(200);

    return splitter;
  }

  /**
   * The current widget values act as the defaults, so a first run keeps the 200-pixel divider and
   * the unchecked box.
   */
  private void restoreSettings()
  {
    Preferences prefs = Preferences.userNodeForPackage(this.getClass());
    int location = prefs.getInt(SPLITTER_LOCATION_PREF, splitter.getDividerLocation());

    splitter.setDividerLocation(location);
    stepThroughMultiblocksCheckBox.setSelected(
       prefs.getBoolean(STEP_THROUGH_MULTIBLOCK_PREF,
                        stepThroughMultiblocksCheckBox.isSelected()));
  }

  public void saveSettings()
  {
    Preferences prefs = Preferences.userNodeForPackage(this.getClass());

    prefs.putInt(SPLITTER_LOCATION_PREF, splitter.getDividerLocation());
    prefs.putBoolean(STEP_THROUGH_MULTIBLOCK_PREF, stepThroughMultiblocksCheckBox.isSelected());
  }

  /**
   * Shows the containers of the connection picked on the left and marks all of them for
   * highlighting. With no selection, both the list and the highlight set end up empty. The repaint
   * makes the canvas show the new set at once.
   */
  private void populateConnectionContainers()
  {
    Connection connection = (Connection) connectionsList.getSelectedValue();

    connectionsContainerModel.clear();
    selectedJunctionContainers.clear();
    if (connection != null)
    {
      Iterator<JunctionContainer> iterator = connection.junctionContainers.iterator();

      while (iterator.hasNext())
      {
        JunctionContainer junctionContainer = iterator.next();

        connectionsContainerModel.addElement(junctionContainer);
        selectedJunctionContainers.add(junctionContainer);
      }
    }
    logicBlockCanvas.repaint();
  }

   /**
    * Replaces the highlighted set with exactly the containers selected in the right list, so an
    * empty selection clears the highlight.
    */
   private void handleConnectionListSelectionChange()
   {
     Object[] objects;
     JunctionContainer firstSelectedJuntionContainer;
     int focusedSelection;

     selectedJunctionContainers.clear();
     objects = connectionsContainerList.getSelectedValues();

     if ((objects != null) && (objects.length > 0))
     {
       for (int index = 0; index < objects.length; index++)
       {
	JunctionContainer junctionContainer = (JunctionContainer) objects[index];

	selectedJunctionContainers.add(junctionContainer);
       }

       // Selected values come back in index order, so the first is the topmost selected entry, and
       // the canvas centres on its bounds.
       firstSelectedJuntionContainer = (JunctionContainer) objects[0];
       focusedSelection = connectionsContainerModel.indexOf(firstSelectedJuntionContainer);
       // indexOf gives -1 when the value is not in the model; scrolling is then skipped but the
       // repaint still happens.
       if (focusedSelection != -1)
       {
	 JunctionContainer focusedJunctionContainer = (JunctionContainer) connectionsContainerModel.get(focusedSelection);

	 logicBlockCanvas.scrollToCenterRectangle(focusedJunctionContainer.getBounds());
       }
     }
     logicBlockCanvas.repaint();
   }

  /**
   * Rebuilds the connection list from scratch. If there is no current control program, both lists
   * are left empty.
   */
  private void populate()
  {
    connectionsModel.clear();
    connectionsContainerModel.clear();

    ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();

    if (currentControlProgram == null)
      return;

    // Reset also captures the checkbox state that the walk will use for stepping through
    // multiblocks.
    walker.reset();
    ConnectionWalker.walkConnections(currentControlProgram.getLogicBlock().getLogicList(), walker);

    Iterator<Connection> iterator = walker.connections.iterator();
    while (iterator.hasNext())
    {
      Connection connection = iterator.next();

      connectionsModel.addElement(connection);
    }
  }

  /**
   * Receives the walk's callbacks and groups the containers into numbered connections in the order
   * they are found.
   */
  private class MyConnectionWalker implements ConnectionWalker.ConnectionInteraction
  {
    int connectionID = 0;
    private List<Connection> connections = new ArrayList<Connection>();
    private HashMap<JunctionContainer, Connection> junctionContainerToConnectionMap = new HashMap<JunctionContainer, Connection>();
    private Connection currentConnection;
    private boolean stepThroughMultiblocks;

    public MyConnectionWalker()
    {
      // Calling reset here reads the checkbox, which already exists because field initializers run
      // before the constructor.
      this.reset();
    }

    public void reset()
    {
      currentConnection = null;
      connectionID = 0;
      connections.clear();
      junctionContainerToConnectionMap.clear();
      stepThroughMultiblocks = stepThroughMultiblocksCheckBox.isSelected();
    }

    /**
     * Numbering restarts at 1 after each reset: connectionID goes from 0 to 1 on the first call,
     * then 2, and so on.
     */
    public void startNewConnection()
    {
      connectionID++;
      currentConnection = new Connection(connectionID);
      connections.add(currentConnection);
    }

    /**
     * Depends on startNewConnection having been called first in this walk, because
     * currentConnection is null right after reset. The map keeps only the latest connection for a
     * container if it is added more than once.
     */
    public void addJunctionContainerToConnection(JunctionContainer junctionContainer)
    {
      currentConnection.add(junctionContainer);
      junctionContainerToConnectionMap.put(junctionContainer, currentConnection);
    }

    public void completedWalkingConnections()
    {
    }

    public boolean keepWalking()
    {
      // Returning true lets the walk cover every connection without stopping early.
      return true;
    }

    public boolean stepThroughMultiblocks()
    {
      // Returns the value captured at reset, not the live checkbox, so the whole walk uses one
      // setting.
      return stepThroughMultiblocks;
    }

    public Connection getConnection(Receptacle receptacle)
    {
      // Looks the receptacle up in the map filled during the walk and gives null when it was not
      // recorded.
      return junctionContainerToConnectionMap.get(receptacle);
    }
  }

  /**
   * One walked connection. Lists and the focused-object search compare these by identity.
   */
  private class Connection
  {
    int connectionID;
    private List<JunctionContainer> junctionContainers = new ArrayList<JunctionContainer>();

    public Connection(int connectionID)
    {
      this.connectionID = connectionID;
    }

    public void add(JunctionContainer junctionContainer)
    {
      junctionContainers.add(junctionContainer);
    }

    public String toString()
    {
      // This text is what the left list shows, for example "Connection: 3. 5 junction containers."
      return "Connection: " + connectionID + ". " + junctionContainers.size() + " junction containers.";
    }
  }

  /**
   * Draws only when the canvas paints the tracked block, so containers from another block are
   * never outlined. Each selected container highlights itself in cyan at the current zoom.
   */
  public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor,
                             DirtyRegion visibleDirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier)
  {
    if (currentLogicBlock == logicBlock)
    {
      Iterator<JunctionContainer> iterator = selectedJunctionContainers.iterator();

      while(iterator.hasNext())
      {
        JunctionContainer junctionContainer = iterator.next();

        junctionContainer.highlight(graphics, zoomFactor, Color.cyan, valueSetIdentifier);
      }
    }
  }

  public void selectionChanged(LogicList logicList, SelectionLord selectionLord, Object changedBy,
                               DirtyRegion dirtyRegion)
  {
    // Once nothing is focused, the container list is emptied.
    if (selectionLord.getFocusedObject() == null)
    {
      connectionsContainerModel.clear();
    }
    else
    {
      Object fooBar = selectionLord.getFocusedObject();
    }
  }

  public void availableControlProgramsChanged()
  {
  }

  public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
  {
    // A null view info clears the tracked block, so paintDecorator draws nothing until another
    // program is activated.
    if (controlProgramViewInfo == null)
    {
      currentLogicBlock = null;
    }
    else
    {
      currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();
    }
  }

  /**
   * Reads the current block fresh from the lord rather than the cached field. Only a focused
   * junction container can be matched. A focused microblock gets an explanatory message and stops.
   * Any other focus, or no match, reports "No match found". The search covers only the listed
   * connections, so Refresh must have been run first.
   */
  private void highlightFocusedObject()
  {
    LogicBlock currentLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();

    if (currentLogicBlock == null)
      return;

    Selectable focusedObject = currentLogicBlock.getSelectionLord().getFocusedObject();
    Connection matchingConnection = null;

    if (focusedObject instanceof JunctionContainer)
    {
      JunctionContainer junctionContainer = (JunctionContainer) focusedObject;

      matchingConnection = getConnection(junctionContainer);
    }
    else if (focusedObject instanceof Microblock)
    {
      JOptionPane.showMessageDialog(frame, "A Microbock is focused. Select a wire or label to narrow down the actual connection (microblocks have many connections)");
      return;
    }

    if (matchingConnection != null)
      connectionsList.setSelectedValue(matchingConnection, true);
    else
      JOptionPane.showMessageDialog(frame, "No match found");
  }

  /**
   * Scans the listed connections in order and returns the first one holding the container. The
   * loop ends as soon as matchingConnection is non-null, and it returns null for an empty list or
   * no hit.
   */
  private Connection getConnection(JunctionContainer junctionContainer)
  {
    Connection matchingConnection = null;

    for (int index = 0; (index < connectionsModel.size()) && (matchingConnection == null); index++)
    {
      matchingConnection = (Connection) connectionsModel.get(index);
      if (!matchingConnection.junctionContainers.contains(junctionContainer))
        matchingConnection = null;
    }
    return matchingConnection;
  }
}
