/*
 * Keeps a menu of reopen actions in step with a most-recently-used list of file paths. The
 * constructor stores its collaborators, creates the clear action once, builds the menu and then
 * registers itself as a listener on the list; every change notification clears the menu and
 * rebuilds it from the list. Paths whose files no longer exist are left out, and an empty list
 * disables the menu. Every item is registered with the internationalization lord so that its text
 * can follow language changes.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.MostRecentlyUsedList;
import com.callazo.green.common.foundation.MostRecentlyUsedListener;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportChoicesFromINIAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ReopenControlProgramAction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * Provides a Most Recently Used list from which users can open multiple Control Programs.
 */
public class ReopenMenu extends InternationalizedMenu implements MostRecentlyUsedListener
{
    /**
     * List whose contents drive rebuildMenu; the clear action empties this same list.
     */
    private MostRecentlyUsedList mostRecentlyUsedList;
    private InternationalizationLord internationalizationLord;
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramLord controlProgramLord;
    private BlockingParent blockingParent;
    /**
     * Created once in the constructor and appended again at the bottom of every rebuild.
     */
    private ClearMostRecentlyUsedListAction clearMostRecentlyUsedAction;
    private LanguageInfo languageInfo;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private ActionLord actionLord;
    private FileChooserAssistant fileChooserAssistant;
    private LockedFileListener lockedFileListener;
    
    
    
    
    public ReopenMenu(LanguageInfo languageInfo, String resourceKey, String mnemonicResourceKey,
                      String imageResourceKey, InternationalizationLord internationalizationLord,
                      MostRecentlyUsedList mostRecentlyUsedList, BlockingParent blockingParent,
                      ControlProgramViewInfoLord controlProgramViewInfoLord,
                      ServiceDirector serviceDirector,
                      ControlProgramLord controlProgramLord, LogicBlockCanvas logicBlockCanvas,
                      ErrorCorrectionInteraction errorCorrectionInteraction,
                      ActionLord actionLord, FileChooserAssistant fileChooserAssistant,
                      LockedFileListener lockedFileListener)
    {
        super(languageInfo, resourceKey, mnemonicResourceKey, imageResourceKey);
        
        this.mostRecentlyUsedList = mostRecentlyUsedList;
        this.internationalizationLord = internationalizationLord;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramLord = controlProgramLord;
        this.blockingParent = blockingParent;
        this.languageInfo = languageInfo;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.actionLord = actionLord;
        this.fileChooserAssistant = fileChooserAssistant;
        this.lockedFileListener = lockedFileListener;
        clearMostRecentlyUsedAction = new ClearMostRecentlyUsedListAction(languageInfo, 
                                                                          "clear-most-recently-used");
        // Built once before registering as a listener, so the menu has content even before the
        // first change notification.
        rebuildMenu();
        mostRecentlyUsedList.addListener(this, true);
    }

    
    
    public void mostRecentlyUsedChanged()
    {
        rebuildMenu();
    }
    
    /**
     * Starts from an empty menu and validates the list before checking whether it is empty. An
     * empty list leaves the menu disabled with no items. Otherwise each path whose file exists
     * gets one item, followed by a separator and the clear item. If none of the files exist, only
     * the separator and the clear item appear.
     */
    private void rebuildMenu()
    {
        removeAll();
        
        mostRecentlyUsedList.validate();
        
        if (mostRecentlyUsedList.isEmpty())
        {
            setEnabled(false);
            return;
        }

        setEnabled(true);
        
        Iterator iterator = mostRecentlyUsedList.iterator();
        while (iterator.hasNext())
        {
            // The cast requires the list to hold path strings; any other element type throws
            // ClassCastException.
            String filePath = (String)iterator.next();
            
            File file = new File(filePath);
            // Check to see if the file still exists
            if (file.exists())
            {
                // Each reopen action also receives the shared import-choices action looked up from
                // actionLord.
                ReopenControlProgramAction reopenControlProgramAction 
                        = new ReopenControlProgramAction(languageInfo, file, blockingParent, 
                                                         controlProgramViewInfoLord, serviceDirector, 
                                                         controlProgramLord, internationalizationLord,
                                                         logicBlockCanvas, errorCorrectionInteraction,
                                                         actionLord.getAction(ImportChoicesFromINIAction.class),
                                                         fileChooserAssistant, lockedFileListener);
                addMenuItem(this, reopenControlProgramAction, languageInfo);
            }
        }
        
        addSeparator();
        addMenuItem(this, clearMostRecentlyUsedAction, languageInfo);
        
        // Items have changed on a menu that may already be shown, so its layout is revalidated.
        revalidate();
    }
    
    /**
     * The action must be an InternationalizedAbstractAction, or the cast throws
     * ClassCastException. The new item is registered for language changes before it is added to
     * the menu.
     */
    private InternationalizedMenuItem addMenuItem(JMenu menu, Action action, LanguageInfo languageInfo)
    {
        InternationalizedMenuItem menuItem 
            = new InternationalizedMenuItem((InternationalizedAbstractAction)action, languageInfo, 3);
        internationalizationLord.addInternationalizationObserver(menuItem, true);
        menu.add(menuItem);
        
        return menuItem;
    }


    
    /**
     * Only empties the shared list; the menu changes when the list calls mostRecentlyUsedChanged.
     */
    private class ClearMostRecentlyUsedListAction extends InternationalizedAbstractAction
    {
        public ClearMostRecentlyUsedListAction(LanguageInfo languageInfo, String textResourceKey)
        {
            super(languageInfo, textResourceKey);
        }
        
        public void actionPerformed(ActionEvent e)
        {
            mostRecentlyUsedList.clearMostRecentlyUsedList();
        }
    }
}
