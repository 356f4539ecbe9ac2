/*
 * Provides a toolbar button for undo or redo. Clicking the main part performs one step on the
 * active view. The drop-down shows the pending steps, where hovering selects every entry from the
 * top down to the pointer and a click or Enter performs all of them. The abstract base builds the
 * list, status label and popup once, follows the active view through view-observer callbacks, and
 * reloads fonts and status texts when the language changes. The two nested subclasses supply the
 * iterator, actuator calls, resource keys and icon. A custom selection model makes every selection
 * start at row 0, so the status label can show the step count as the highest selected index plus
 * one.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.RedoActuator;
import com.callazo.green.builder.foundation.actuators.UndoActuator;
import com.callazo.green.builder.foundation.undoredo.TokenDescriptor;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DropDownButton2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class UndoRedoButton implements ViewObserver, InternationalizationObserver
{

  private DropDownButton2 dropDownButton2;
  private JList list;
  private DefaultListModel model;
  protected UndoActuator undoActuator;
  protected RedoActuator redoActuator;
  protected ViewDirector viewDirector;
  protected View view;
  protected JComponent parentContainer;
  private JLabel statusLabel;
  private ListMenuItem listMenuItem;
  protected LanguageInfo languageInfo;
  /**
   * Last index applied by selectListItem, or -1 when nothing is selected; it lets repeated mouse
   * moves over the same row skip re-selecting.
   */
  private int currentMaximumSelectionIndex;
  private String singularStatusMessage;
  /**
   * MessageFormat pattern whose {0} receives the step count for any count other than one.
   */
  private String pluralStatusFormat;

  /**
   * Run through invokeLater so the list requests focus only after the popup has been shown; from
   * then on, losing focus closes the popup.
   */
  private Runnable requestFocusRunnable = new Runnable()
  {
    public void run()
    {
      list.requestFocus();
    }
  };
  private JScrollPane scroll;
  private Frame parent;

  /**
   * The view field is still null here, so enabledAppropriately disables the button until
   * activeViewChanged supplies a view.
   */
  public UndoRedoButton(Frame parent,
                        LanguageInfo languageInfo,
                        ViewDirector viewDirector,
                        ActuatorsDirector actuatorsDirector)
  {
    this.parent = parent;
    this.languageInfo = languageInfo;
    undoActuator = (UndoActuator) actuatorsDirector.getActuator(UndoActuator.class);
    redoActuator = (RedoActuator) actuatorsDirector.getActuator(RedoActuator.class);
    viewDirector.addViewObserver(this);

    // setupUI calls languageInfoChanged, which calls the subclass resource-key methods while this
    // super constructor is still running; those methods return constants, so they work before the
    // subclass fields exist.
    setupUI();
    enabledAppropriately();
  }

  public JComponent getComponent()
  {
    return dropDownButton2.getComponent();
  }

  public void setupUI()
  {
    statusLabel = new JLabel();

    model = new DefaultListModel();
    list = new JList(model);
    list.setSelectionModel(new UndoSelection());
    dropDownButton2 = new DropDownButton2(parent,
                                          new DropDownButton2.DropDownInteraction()
                                          {
                                            public void buttonClicked()
                                            {
                                              performAction(view);
                                            }

                                            public void dropDownAboutToBeDisplayed()
                                            {
                                              // The model is rebuilt from the current view each
                                              // time before the popup appears, so the list never
                                              // shows steps from an earlier view or state.
                                              popuplateMenu();
                                              SwingUtilities.invokeLater(requestFocusRunnable);
                                            }
                                          },
                                          languageInfo.getImageIcon("drop-down-arrow.gif"));
    buildMenuItem();
    addListeners();

    // The action button shows only the icon; its text comes only through the tooltip set by the
    // subclass.
    dropDownButton2.setActionButtonText(null);
    dropDownButton2.setActionButtonIcon(getButtonIcon());
    dropDownButton2.addMenuComponent(listMenuItem);

    // Needs list, statusLabel and dropDownButton2 to exist already, because it sets their fonts
    // and loads the status texts.
    languageInfoChanged(languageInfo);
  }

  private void addListeners()
  {
    list.addMouseMotionListener(new MouseMotionAdapter()
    {
      @Override
      public void mouseMoved(MouseEvent e)
      {
        // Hovering selects from row 0 down to the row under the pointer; locationToIndex gives the
        // nearest row even below the last entry.
        selectListItem(e.getPoint());
      }

      @Override
      public void mouseDragged(MouseEvent e)
      {
        selectListItem(e.getPoint());
      }
    });

    list.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent e)
      {
        // ignore presses that come from the scroll pane
        if(e.getSource() instanceof JScrollPane)
        {
          return;
        }
        performActionOfListItem(e.getPoint());
      }
    });

    list.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Intermediate events during a drag are skipped; the label is updated once the selection
        // settles.
        if (e.getValueIsAdjusting())
          return;

        // Because UndoSelection always starts the range at 0, the max index plus one is the number
        // of selected steps: hovering row 2 selects 0..2 and the label shows 3. An empty selection
        // gives -1, so the count is 0.
        int index = list.getSelectionModel().getMaxSelectionIndex();
        String text = getLabelText(index + 1);
        statusLabel.setText(text);
      }
    });
    list.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          performActionOfListItem(list.getSelectionModel().getLeadSelectionIndex());
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
          cancel();
      }
    });

    list.addFocusListener(new FocusAdapter()
    {
      @Override
      public void focusLost(FocusEvent e)
      {
        // Clicking anywhere outside the list takes focus away and therefore closes the popup.
        dropDownButton2.setVisible(false);
      }
    });
  }

  private void buildMenuItem()
  {
    // Kept as a field so popuplateMenu can scroll back to the top.
    scroll = new JScrollPane(list);

    final JPanel mainPanel = new JPanel(new BorderLayout());
    final JPanel statusPanel = new JPanel();
    statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
    statusPanel.add(Box.createHorizontalGlue());
    statusPanel.add(statusLabel);
    statusPanel.add(Box.createHorizontalGlue());
    mainPanel.add(scroll, BorderLayout.CENTER);
    mainPanel.add(statusPanel, BorderLayout.SOUTH);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    listMenuItem = new ListMenuItem(mainPanel);
  }

  /**
   * Called by the subclass constructors after the base constructor has created dropDownButton2.
   */
  protected void setTooltipText(String actionToolTip, String dropListToolTip)
  {
    dropDownButton2.setActionButtonTooltip(actionToolTip);
    dropDownButton2.setDropDownButtonTooltip(dropListToolTip);
  }

  /**
   * A null view (no active view) leaves the button disabled; otherwise the subclass decides from
   * the view's undo or redo history.
   */
  public void activeViewChanged(View view)
  {
    this.view = view;
    enabledAppropriately();
  }

  public void viewOpened(View view)
  {
  }

  public void viewClosed(View view)
  {
  }

  public void viewSaved(View view)
  {
  }

  /**
   * Wraps the list panel in a JMenuItem with a fixed 250x200 preferred size so the drop-down can
   * host it as a menu component.
   */
  private class ListMenuItem extends JMenuItem
  {
    public ListMenuItem(JComponent component)
    {

      setPreferredSize(new Dimension(250, 200));
      setBorder(null);
      setLayout(new BorderLayout());
      add(component);
    }
  }

  private void popuplateMenu()
  {
    // The old entries and selection are cleared first, so with no active view the popup shows an
    // empty list.
    model.clear();

    list.clearSelection();
    if (view == null)
      return;
    final Iterator<TokenDescriptor> iterator = getUndoRedoIterator(view);
    while (iterator.hasNext())
    {
      TokenDescriptor tokenDescriptor = iterator.next();
      TokenHolder holder = new TokenHolder(tokenDescriptor);
      model.addElement(holder);
    }
    // force is needed because currentMaximumSelectionIndex may already be 0 from an earlier
    // opening while the selection was just cleared; without it row 0 would stay unselected.
    if (model.size() == 0)
      selectListItem(-1, true);
    else
      selectListItem(0, true);
    list.repaint();
    // Scrolling back to the top keeps the preselected first entry visible.
    scroll.getVerticalScrollBar().setValue(0);
  }

  private void selectListItem(Point point)
  {
    final int index = list.locationToIndex(point);
    selectListItem(index, false);
  }

  private void selectListItem(int index, boolean force)
  {
    if(index == -1 || model.getSize() == 0)
    {
      currentMaximumSelectionIndex = -1;
      list.clearSelection();
    }
    else
    {
      // Without force, a repeated index is ignored, which avoids firing selection events on every
      // pixel of mouse movement within one row.
      if (!force && currentMaximumSelectionIndex == index)
      {
        return;
      }

      currentMaximumSelectionIndex = index;

      list.setSelectionInterval(0, index);
    }
  }

  private String getLabelText(int count)
  {
    // Exactly one step uses the fixed singular text; any other count, including 0, is formatted,
    // e.g. count 4 fills {0} of pluralStatusFormat with 4.
    if (count == 1)
      return singularStatusMessage;

    final Object[] arguments = {count};
    return MessageFormat.format(pluralStatusFormat, arguments);
  }

  private void performActionOfListItem(Point point)
  {
    final int index = list.locationToIndex(point);
    // -1 means the list is empty, so a press does nothing.
    if (index == -1)
      return;
    performActionOfListItem(index);
  }

  private void performActionOfListItem(int index)
  {
    // The bounds check also covers a lead index of -1 when Enter is pressed with nothing selected.
    if (index < 0 || index >= model.getSize())
      return;

    // The popup is hidden before the action runs.
    dropDownButton2.setVisible(false);

    // The index is the list row, which matches the iterator order, so row 0 is the first entry
    // returned by getUndoRedoIterator.
    performActionTo(view, index);
  }

  private void cancel()
  {
    dropDownButton2.setVisible(false);
  }

  // Abstract methods
  abstract protected Icon getButtonIcon();

  /**
   * Its element order sets the list order, and performActionTo receives indices in that same
   * order.
   */
  protected abstract Iterator getUndoRedoIterator(View view);

  protected abstract void performActionTo(View view, int index);

  protected abstract void performAction(View view);

  protected abstract String getSingularStatusResourceKey();

  protected abstract String getPluralStatusMessageFormatResourceKey();

  /**
   * Drives the enabled state; RedoButton answers with whether redos exist.
   */
  protected abstract boolean hasUndos();

  public void languageInfoChanged(LanguageInfo languageInfo)
  {
    this.languageInfo = languageInfo;
    // Entries already in the list keep their description text until the next popuplateMenu,
    // because each TokenHolder translates its key only once.
    list.setFont(languageInfo.getFont());
    statusLabel.setFont(languageInfo.getFont());
    dropDownButton2.synchronizeSizes();
    singularStatusMessage = languageInfo.getText(getSingularStatusResourceKey());
    pluralStatusFormat = languageInfo.getText(getPluralStatusMessageFormatResourceKey());
  }

  private void enabledAppropriately()
  {
    if (view == null)
      setEnabled(false);
    else
      setEnabled(hasUndos());
  }

  public void setEnabled(boolean enabled)
  {
    dropDownButton2.setEnabled(enabled);
  }

  // Inner Classes
  private class TokenHolder
  {
    /**
     * Resolved from the descriptor key in the current language when the holder is created; JList
     * shows it through toString.
     */
    private String description;

    public TokenHolder(TokenDescriptor tokenDescriptor)
    {
      description = languageInfo.getText(tokenDescriptor.getDescriptorKey());
    }

    public String toString()
    {
      return description;
    }
  }

  public static class UndoButton extends UndoRedoButton
  {
    public UndoButton(Frame parentFrame, LanguageInfo info, ViewDirector viewDirector, ActuatorsDirector actuatorsDirector)
    {
      super(parentFrame, info, viewDirector, actuatorsDirector);
      // Tooltips are set here because the base constructor runs first and builds the button they
      // are applied to.
      setTooltipText(info.getText("undo-tooltip"),
                     info.getText("undo-droplist-tooltip"));
    }

    protected Iterator<TokenDescriptor> getUndoRedoIterator(View view)
    {
      return view.getUndoRedoDirector().getUndoIterator();
    }

    protected void performAction(View view)
    {
      undoActuator.actuate(view);
    }

    protected void performActionTo(View view, int index)
    {
      // Passes the clicked row so that every entry from the top through that row is undone in one
      // call.
      undoActuator.undoTo(view, index);
    }

    protected String getSingularStatusResourceKey()
    {
      return "undo-actions-single";
    }

    protected String getPluralStatusMessageFormatResourceKey()
    {
      return "undo-actions-plural";
    }

    protected Icon getButtonIcon()
    {
      return languageInfo.getImageIcon("undo.gif");
    }

    protected boolean hasUndos()
    {
      return view.getUndoRedoDirector().hasUndos();
    }
  }

  public static class RedoButton extends UndoRedoButton
  {
    public RedoButton(Frame parentFrame, LanguageInfo info, ViewDirector viewDirector, ActuatorsDirector actuatorsDirector)
    {
      super(parentFrame, info, viewDirector, actuatorsDirector);

      setTooltipText(info.getText("redo-tooltip"),
                     info.getText("redo-droplist-tooltip"));
    }

    protected Iterator<TokenDescriptor> getUndoRedoIterator(View view)
    {
      return view.getUndoRedoDirector().getRedoIterator();
    }

    protected void performAction(View view)
    {
      redoActuator.actuate(view);
    }

    protected void performActionTo(View view, int index)
    {
      // Passes the clicked row so that every entry from the top through that row is redone in one
      // call.
      redoActuator.redoTo(view, index);
    }

    protected String getSingularStatusResourceKey()
    {
      return "redo-actions-single";
    }

    protected String getPluralStatusMessageFormatResourceKey()
    {
      return "redo-actions-plural";
    }

    protected Icon getButtonIcon()
    {
      return languageInfo.getImageIcon("redo.gif");
    }

    protected boolean hasUndos()
    {
      return view.getUndoRedoDirector().hasRedos();
    }
  }

  /**
   * Rewrites every selection change so that it spans 0 to the larger index given. Mouse, arrow-key
   * and shift selection therefore always produce a contiguous prefix of the list.
   */
  private class UndoSelection extends DefaultListSelectionModel
  {
    
    @Override
    public void addSelectionInterval(int index0, int index1)
    {
      int max = Math.max(index0, index1);
      super.setSelectionInterval(0, max);
    }

    @Override
    public void setSelectionInterval(int index0, int index1)
    {
      int max = Math.max(index0, index1);
      super.setSelectionInterval(0, max);
    }

    @Override
    public void setAnchorSelectionIndex(int anchorIndex)
    {
      super.setAnchorSelectionIndex(anchorIndex);
      // After the anchor moves, the range is extended back to row 0 so the prefix rule still
      // holds.
      setSelectionInterval(0, anchorIndex);
    }

    @Override
    public void setLeadSelectionIndex(int leadIndex)
    {
      super.setLeadSelectionIndex(leadIndex);
      setSelectionInterval(0, leadIndex);
    }

    /**
     * Left empty so that adding elements to the model does not shift or grow the selection;
     * popuplateMenu sets the selection itself after filling the list.
     */
    @Override
    public void insertIndexInterval(int index, int length, boolean before)
    {
    }
  }

}
