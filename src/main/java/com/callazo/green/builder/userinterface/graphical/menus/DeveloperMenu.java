/*
 * Builds a hidden developer menu of debug toggles and keeps four of its check boxes persistent
 * across runs through java.util.prefs. The constructor builds every item in init, most from
 * actions looked up in ActionsDirector, with initial check states taken from static settings or
 * preferences. restore then replays the stored choices. The three TouchView encryption items and
 * the debug grid item save their state on each click, and the two encryption override items clear
 * each other, so after any click at most one of them is on.
 */
package com.callazo.green.builder.userinterface.graphical.menus;

import com.callazo.green.builder.foundation.SharedSettings;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.debug.actions.AddOneOfEachEntityAction;
import com.callazo.green.builder.userinterface.debug.actions.ChooseOpenViewImmediatelyAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleConfirmCloseWithoutSaveAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleConfirmOverwriteOnSaveAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleDebugGridAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleDefaultNewViewAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleEarlyAccessWarningDialogAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleOpenViewImmediatelyAction;
import com.callazo.green.builder.userinterface.debug.actions.ToggleUnzipViewOnSaveAction;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingCloseViewInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.earlyaccess.EarlyAccessWarningDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Builder Menu Developer Menu
 */
public class DeveloperMenu extends InternationalizedMenu {
  /**
   * Each check box below is paired with the preference key that store writes and restore reads;
   * renaming a key makes earlier saved choices fall back to false.
   */
  private JCheckBoxMenuItem overrideTouchViewEncryptionItem;
  private static final String OVERRIDE_TOUCHVIEW_ENCRYPTION = "ovte";

  private JCheckBoxMenuItem overrideTouchViewEncryptionNoPrettyPrintItem;
  private static final String OVERRIDE_TOUCHVIEW_ENCRYPTION_PRETTYPRINT = "ovtepp";

  private JCheckBoxMenuItem forceTouchViewImageEncryptionItem;
  private static final String FORCE_TOUCHVIEW_IMAGE_ENCRYPTION = "ftvie";

  private JCheckBoxMenuItem debugGridMenuItem;
  private static final String DEBUG_GRID = "dg";

  /**
   * sharedSettings is used by the encryption handlers on each click, viewLibrarian supplies the
   * default view name for the new-view item text, and languageInfo gives the chosen-view item its
   * default title while init runs.
   */
  private ViewLibrarian viewLibrarian;
  private SharedSettings sharedSettings;
  private LanguageInfo languageInfo;

  public DeveloperMenu(final LanguageInfo languageInfo,
                           final ActionsDirector actionsDirector,
                           Artist artist,
                           ViewLibrarian viewLibrarian,
                           ViewDirector viewDirector,
                           SharedSettings sharedSettings) {
    super(languageInfo, "developer-menu", "developer-menu-mnemonic");
    this.viewLibrarian = viewLibrarian;
    this.sharedSettings = sharedSettings;
    this.languageInfo = languageInfo;
    // The fields must be assigned before init, because inner items read languageInfo while being
    // built. restore must follow init because it clicks the check boxes that init creates.
    init(actionsDirector, artist);
    restore();
  }

  /**
   * Writes the four persistent states into the node for this class's runtime package and flushes
   * it so they reach the backing store at once; a flush failure is printed and otherwise ignored.
   */
  private void store() {
    final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
    prefs.putBoolean(OVERRIDE_TOUCHVIEW_ENCRYPTION, overrideTouchViewEncryptionItem.getState());
    prefs.putBoolean(OVERRIDE_TOUCHVIEW_ENCRYPTION_PRETTYPRINT, overrideTouchViewEncryptionNoPrettyPrintItem.getState());
    prefs.putBoolean(FORCE_TOUCHVIEW_IMAGE_ENCRYPTION, forceTouchViewImageEncryptionItem.getState());
    prefs.putBoolean(DEBUG_GRID, debugGridMenuItem.getState());
    try {
      prefs.flush();
    } catch (BackingStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Each flag defaults to false when it was never saved. For each true flag the item is clicked
   * rather than set directly, so its own handler runs: SharedSettings or the debug grid action is
   * updated, and store rewrites the same values. Check boxes start unchecked, so one click turns
   * each on.
   */
  private void restore() {
    final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
    boolean overrideTouchviewEncryption = prefs.getBoolean(OVERRIDE_TOUCHVIEW_ENCRYPTION, false);
    boolean overrideTouchviewEnryptionPrettyPrint = prefs.getBoolean(OVERRIDE_TOUCHVIEW_ENCRYPTION_PRETTYPRINT, false);
    boolean forceTouchviewImageEnryption = prefs.getBoolean(FORCE_TOUCHVIEW_IMAGE_ENCRYPTION, false);
    boolean debugGrid = prefs.getBoolean(DEBUG_GRID, false);
    if (overrideTouchviewEncryption) {
      overrideTouchViewEncryptionItem.doClick();
    }
    if (overrideTouchviewEnryptionPrettyPrint) {
      overrideTouchViewEncryptionNoPrettyPrintItem.doClick();
    }
    if (forceTouchviewImageEnryption) {
      forceTouchViewImageEncryptionItem.doClick();
    }
    if (debugGrid) {
      debugGridMenuItem.doClick();
    }
  }

  /**
   * Adds items in display order between separators: entity creation, startup view choices, save
   * and close toggles with the debug grid and early-access items, then the encryption overrides.
   * An override of this method still runs before restore, so it must create the four check boxes
   * that restore clicks.
   */
  protected void init(final ActionsDirector actionsDirector, Artist artist) {
    addSeparator();
    addCreateOneOfEachEntityMenuItem(actionsDirector);
    addSeparator();

    addToggleNewViewOnOpenMenuItem(actionsDirector);
    addChooseViewToOpenMenuItems(actionsDirector);
    addSeparator();

    addNoToAllMenuItem(actionsDirector);
    addConfirmOverwriteMenuItem(actionsDirector);
    addUnzipOnSaveMenuItem(actionsDirector);
    addDebugGridMenuItem(actionsDirector, artist);
    addEarlyWarningAccessMenuItem(actionsDirector);
    addSeparator();
    addOverrideTouchViewEncryptionMenu();
    addOverrideTouchViewEncryptionNoPrettyPrintMenu();
    addOverrideTouchViewImageEncryptionMenu();
    this.setVisible(false);
  }

  private void addOverrideTouchViewImageEncryptionMenu() {
    // Has no counterpart to clear; the handler only copies the new check state into SharedSettings
    // and saves.
    forceTouchViewImageEncryptionItem = new JCheckBoxMenuItem(new AbstractSimpleMenuAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        sharedSettings.setForceTouchViewImageEncryption(forceTouchViewImageEncryptionItem.getState());
        store();
      }
    });
    forceTouchViewImageEncryptionItem.setText("Force TouchView Image Encryption");
    add(forceTouchViewImageEncryptionItem);
  }

  private void addOverrideTouchViewEncryptionNoPrettyPrintMenu() {
    overrideTouchViewEncryptionNoPrettyPrintItem = new JCheckBoxMenuItem(new AbstractSimpleMenuAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        sharedSettings.setOverrideTouchViewEncryptionNoPrettyPrint(overrideTouchViewEncryptionNoPrettyPrintItem.getState());
        // When this option is on, the plain override is turned off both in settings and on its
        // box. setState does not fire an action event, so the other handler does not run and
        // cannot undo this.
        if (sharedSettings.isOverrideTouchViewEncryptionNoPrettyPrint()) {
          sharedSettings.setOverrideTouchViewEncryption(false);
          overrideTouchViewEncryptionItem.setState(false);
        }
        store();
      }
    });
    overrideTouchViewEncryptionNoPrettyPrintItem.setText("Override TouchView Encryption - No Pretty Print");
    add(overrideTouchViewEncryptionNoPrettyPrintItem);
  }

  private void addOverrideTouchViewEncryptionMenu() {
    overrideTouchViewEncryptionItem = new JCheckBoxMenuItem(new AbstractSimpleMenuAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        sharedSettings.setOverrideTouchViewEncryption(overrideTouchViewEncryptionItem.getState());
        // Mirror of the no-pretty-print handler. Turning this on clears that option; turning it
        // off leaves the other option as it is.
        if (sharedSettings.isOverrideTouchViewEncryption()) {
          sharedSettings.setOverrideTouchViewEncryptionNoPrettyPrint(false);
          overrideTouchViewEncryptionNoPrettyPrintItem.setState(false);
        }
        store();
      }
    });
    overrideTouchViewEncryptionItem.setText("Override TouchView Encryption");
    add(overrideTouchViewEncryptionItem);
  }

  private void addCreateOneOfEachEntityMenuItem(final ActionsDirector actionsDirector) {
    final JMenuItem addOneOfEachEntityItem = new JMenuItem(actionsDirector.getAction(AddOneOfEachEntityAction.class));
    // A null tooltip removes the one the item took from its action's description; every
    // action-backed item below does the same.
    addOneOfEachEntityItem.setToolTipText(null);
    add(addOneOfEachEntityItem);
  }

  private void addToggleNewViewOnOpenMenuItem(final ActionsDirector actionsDirector) {
    // The cast relies on ActionsDirector returning this exact action type for the class key.
    // Registering the item as the action's listener lets the action ask it to refresh its text.
    final ToggleDefaultNewViewAction toggleDefaultNewViewAction = (ToggleDefaultNewViewAction) actionsDirector.getAction(ToggleDefaultNewViewAction.class);
    final ToggledDefaultNewViewListenerMenuItem defaultNewViewItem = new ToggledDefaultNewViewListenerMenuItem(toggleDefaultNewViewAction);
    toggleDefaultNewViewAction.setToggledListner(defaultNewViewItem);
    defaultNewViewItem.setToolTipText(null);
    add(defaultNewViewItem);
  }

  private void addChooseViewToOpenMenuItems(final ActionsDirector actionsDirector) {
    final JCheckBoxMenuItem openViewImmediatelyItem = new JCheckBoxMenuItem(actionsDirector.getAction(ToggleOpenViewImmediatelyAction.class));
    openViewImmediatelyItem.setToolTipText(null);
    // The check state is seeded from the current static startup flag, so the box matches the
    // setting when the menu is built.
    openViewImmediatelyItem.setSelected(SerializationDirector.openViewOnStartup);
    add(openViewImmediatelyItem);

    ChooseOpenViewImmediatelyAction chooseOpenViewImmediatelyAction = (ChooseOpenViewImmediatelyAction) actionsDirector.getAction(ChooseOpenViewImmediatelyAction.class);
    final ViewChosenListenerMenuItem chooseOpenViewImmediatelyItem = new ViewChosenListenerMenuItem(chooseOpenViewImmediatelyAction);
    // Calling viewChosen before registering the item shows the view already chosen for startup;
    // once registered, the action updates the text on later choices.
    chooseOpenViewImmediatelyItem.viewChosen(SerializationDirector.viewToOpenOnStartup);
    chooseOpenViewImmediatelyAction.setViewChosenListener(chooseOpenViewImmediatelyItem);
    chooseOpenViewImmediatelyItem.setToolTipText(null);
    add(chooseOpenViewImmediatelyItem);
  }

  private void addConfirmOverwriteMenuItem(final ActionsDirector actionsDirector) {
    final JCheckBoxMenuItem confirmOverwriteItem = new JCheckBoxMenuItem(actionsDirector.getAction(ToggleConfirmOverwriteOnSaveAction.class));
    confirmOverwriteItem.setToolTipText(null);
    confirmOverwriteItem.setSelected(SerializationDirector.confirmOverwrite);
    add(confirmOverwriteItem);
  }

  private void addNoToAllMenuItem(final ActionsDirector actionsDirector) {
    final JCheckBoxMenuItem noToAllItem = new JCheckBoxMenuItem(actionsDirector.getAction(ToggleConfirmCloseWithoutSaveAction.class));
    noToAllItem.setToolTipText(null);
    noToAllItem.setSelected(SwingCloseViewInteraction.isAutoNoToAll());
    add(noToAllItem);
  }

  private void addUnzipOnSaveMenuItem(final ActionsDirector actionsDirector) {
    final JCheckBoxMenuItem unzipOnSaveMenuItem = new JCheckBoxMenuItem(actionsDirector.getAction(ToggleUnzipViewOnSaveAction.class));
    unzipOnSaveMenuItem.setToolTipText(null);
    unzipOnSaveMenuItem.setSelected(SerializationDirector.unzipFileAfterSaving);
    add(unzipOnSaveMenuItem);
  }

  private void addDebugGridMenuItem(final ActionsDirector actionsDirector, Artist artist) {
    debugGridMenuItem = new JCheckBoxMenuItem(actionsDirector.getAction(ToggleDebugGridAction.class));
    // Besides running the grid toggle action, each click saves preferences. The listener field is
    // initialised before the constructor body calls init, so it is not null here.
    debugGridMenuItem.addActionListener(storePropertiesActionListener);
    debugGridMenuItem.setToolTipText(null);
    add(debugGridMenuItem);
  }

  private void addEarlyWarningAccessMenuItem(final ActionsDirector actionsDirector) {
    // Reads the early-access dialog's own preference node, defaulting to true. The item is checked
    // when the warning is off, so display-warning false gives a checked item.
    final Preferences prefs = Preferences.userNodeForPackage(EarlyAccessWarningDialog.class);
    final boolean displayWarning = prefs.getBoolean("display-warning", true);
    final JCheckBoxMenuItem earlyAccessWarningDialogMenuItem = new JCheckBoxMenuItem(actionsDirector.getAction(ToggleEarlyAccessWarningDialogAction.class));
    earlyAccessWarningDialogMenuItem.setToolTipText(null);
    earlyAccessWarningDialogMenuItem.setSelected(!displayWarning);
    add(earlyAccessWarningDialogMenuItem);
  }

  private StorePropertiesActionListener storePropertiesActionListener = new StorePropertiesActionListener();

  private class StorePropertiesActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      store();
    }
  }

  /**
   * Menu item whose text is rewritten with the current default view name whenever the
   * default-new-view action reports a toggle.
   */
  private class ToggledDefaultNewViewListenerMenuItem extends JMenuItem implements ToggleDefaultNewViewAction.ToggledDefaultNewViewListener {
    public ToggledDefaultNewViewListenerMenuItem(final Action action) {
      super(action);
    }

    @Override
    public void toggledDefaultNewView() {
      setText("New " + viewLibrarian.getDefaultViewName() + " view on Startup");
    }
  }


  private class ViewChosenListenerMenuItem extends JMenuItem implements ChooseOpenViewImmediatelyAction.ViewChosenListener {
    private final String defaultTitle;

    public ViewChosenListenerMenuItem(final ChooseOpenViewImmediatelyAction chooseOpenViewImmediatelyAction) {
      super(chooseOpenViewImmediatelyAction);
      // Captured once, so the fallback title stays in the language that was active when the menu
      // was built.
      this.defaultTitle = ((ChooseOpenViewImmediatelyAction) this.getAction()).getText(languageInfo);
    }

    @Override
    public void viewChosen(final String viewPath) {
      this.setText(getOpenViewImmediatelyText(viewPath));
    }

    /**
     * Takes the text after the last backslash, so C:\views\plant.view gives "Open 'plant.view' on
     * Startup". With no backslash, lastIndexOf gives -1 and the whole path is used. A null or
     * empty path, or one ending in a backslash, keeps the default title.
     */
    private String getOpenViewImmediatelyText(final String viewPath) {
      String menuItemText = defaultTitle;
      if ((viewPath != null) && (viewPath.length() > 0)) {
        final String viewName = viewPath.substring(viewPath.lastIndexOf('\\') + 1);
        if ((viewName != null) && (viewName.length() > 0)) {
          menuItemText = "Open " + '\'' + viewName + '\'' + " on Startup";
        }
      }
      return menuItemText;
    }
  }


}
