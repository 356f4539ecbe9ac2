package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.FindReplaceDialog;
import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.security.MultiblockSecurityCheckerFactory;
import com.callazo.logicbuilder.foundation.microblock.security.MultiblockSecurityCheckerForControlProgram;
import com.callazo.logicbuilder.foundation.search.ReplaceCriteria;
import com.callazo.logicbuilder.foundation.search.SearchCriteria;
import com.callazo.logicbuilder.foundation.search.SearchMatch;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FindReplaceService;
import com.callazo.logicbuilder.foundation.services.SearchEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.ExtraSearchPanel;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Action to open up the Find/Replace dialog
 * 
 * It notes when the search dialog is closed to stop
 * viewing information about the associated search.
 * 
 */
public class FindReplaceAction extends InternationalizedAbstractAction
  implements EnableDisableLord.Enableable
{
  /** 
   * All search highlights are drawn in this color.
   */
  private final static Color highlightColor = new Color(128, 128, 255); 
  
  private JFrame parent;
  private FindReplaceService findReplaceService;
  private ControlProgramViewInfoLord controlProgramViewInfoLord;
  private ControlProgramUI controlProgramUI;
  
  private EditorInteraction interaction;
  
  private FindReplaceDialog<SearchMatch> findReplaceDialog;
  
  private SelectionService selectionService;

  /** 
   * The editor returned by the last search, used when replacing.
   */
  private SearchEditor searchEditor;
    
  private ExtraSearchPanel extraSearchPanel;

  private InternationalizationLord internationalizationLord;

  /**
   * All highlightables that are visible on the UI
   * and correspond to search items that have been highlighted.
   * Must be cleared when a new search is begun. Otherwise,
   * it may grow without bounds.
   */
  private List<Highlightable> visibleSelectedHighlightables = new ArrayList<>();
  
  /** 
   * All possible SearchMatch items that are selected.
   * Generally just holds one, but on rare occasions it holds
   * more than one. We hold many because when we switch 
   * control program views, we need to mark all items as selected.
   * 
   * Must be cleared when a new search is begun. Otherwise,
   * it may grow without bounds
   */
  private List<SearchMatch> allSelectedSearchMatch = new ArrayList<>();
  
  private HTMLViewer htmlViewer;
  
  private MultiblockSecurityCheckerFactory multiblockSecurityCheckerFactory;

  public FindReplaceAction(final JFrame parent, HTMLViewer htmlViewer, final ServiceDirector serviceDirector,
                           final ControlProgramViewInfoLord controlProgramViewInfoLord,
                           final ControlProgramUI controlProgramUI, final EditorInteraction interaction,
                           InternationalizationLord internationalizationLord)
  {
    // The menu text, icon, mnemonic and accelerator are looked up by key in the application
    // language current at construction time.
    super(internationalizationLord.getCurrentApplicationLanguageInfo(), "Find_menu-item",
      "find.png", "find-mnemonic", null, "find-accelerator");
    
    multiblockSecurityCheckerFactory = new MultiblockSecurityCheckerFactory();

    this.htmlViewer = htmlViewer;
    this.findReplaceService = serviceDirector.getService(FindReplaceService.class);
    this.selectionService = serviceDirector.getService(SelectionService.class);
    this.parent = parent;
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    this.controlProgramUI = controlProgramUI;
    this.interaction = interaction;
    this.internationalizationLord = internationalizationLord;
  }
  
  @Override
  public void actionPerformed(final ActionEvent e)
  {
    // The dialog and its extra search panel are built once and reused by every later invocation,
    // so the option settings persist between openings.
    if (findReplaceDialog == null)
    {
      findReplaceDialog = new FindReplaceDialog<SearchMatch>
          (parent, false, true, true, false, this.internationalizationLord.getCurrentApplicationLanguageInfo(),
              FindReplaceAction.class);
      extraSearchPanel = new ExtraSearchPanel(this.internationalizationLord.getCurrentApplicationLanguageInfo());
      findReplaceDialog.setExtraFindPanel(extraSearchPanel.getPanel());

      // Both are registered with the internationalization lord so they follow later application
      // language changes.
      internationalizationLord.addInternationalizationObserver(findReplaceDialog, true);
      internationalizationLord.addInternationalizationObserver(extraSearchPanel, true);
    }
    
    // A new interaction object is created on every invocation; its constructor registers it as a
    // control program observer and as a canvas decorator, and closed() removes both again.
    MyFindReplaceDialogInteraction interaction = new MyFindReplaceDialogInteraction();
    
    // Reset the visible search match items
    visibleSelectedHighlightables.clear();
    
    // Replace is disabled only while the current control program is locked from the user; with no
    // control program it stays enabled.
    findReplaceDialog.disableReplace(isReplaceDisabled());
    
    // If the shift key is pressed, it puts the user in replace mode.
    boolean isShiftPressed = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    // Without the shift key the dialog opens in find mode; holding shift opens it in replace mode.
    findReplaceDialog.show(interaction, !isShiftPressed);
    
  }
  
  private boolean isReplaceDisabled()
  {
    /*
     * If a control program is locked up, disable replace.
     */
    ControlProgram currentControlProgram = controlProgramUI.getControlProgramViewInfoLord().getCurrentControlProgram();
    // With no current control program there is nothing to lock, so replace is left enabled.
    if (currentControlProgram == null)
    {
      return false;
    }
    else
    {
      return currentControlProgram.isLockedFromUser();
    }
  }
  
  /**
   * The dialog interacts with this object, which presents 
   * top-level functionality for searching and replacing.
   */
  private class MyFindReplaceDialogInteraction
    implements FindReplaceDialog.FindReplaceDialogInteraction<SearchMatch>,
      FindReplaceService.SearchInteraction, DesignTimeEnabled,
      ActiveControlProgramObserver, LogicBlockCanvas.Decorator
  {
    
    /**
     * The last control program that was searched. If the user changes to
     * another view, the search is closed. 
     */
    private ControlProgram searchedControlProgram;
    /**
     * Kept for scrollToBoundable, which selects found objects through this block's logic list and
     * selection lord.
     */
    private LogicBlock searchedLogicBlock;
    private ValueSetIdentifier currentValueSetIdentifier;
    
    public MyFindReplaceDialogInteraction()
    {
      // The observer lets the search close when the user switches to a different control program
      // or when it is removed.
      controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
      // Note: these listeners are removed again in closed()
      controlProgramUI.getLogicBlockCanvas().addPostDecorator(this);
    }

    public void startedSearch()
    {
    }

    public void performSearch(String searchedForText, boolean caseSensitive,
        boolean matchWholeText)
    {
      // Just to be safe
      visibleSelectedHighlightables.clear();
      
      // Captured so that match text and error messages from this search use the same value set
      // even if the view changes afterwards.
      currentValueSetIdentifier = controlProgramViewInfoLord.getCurrentValueSetIdentifier();
      
      searchedControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
      // With no control program open the search does nothing, and the editor from any earlier
      // search is kept.
      if (searchedControlProgram == null)
      {
        return;
      }
      
      // The checker is built for the searched control program and passed to the search, so the
      // search is governed by multiblock security.
      MultiblockSecurityCheckerForControlProgram multiblockSecurityChecker =
        multiblockSecurityCheckerFactory.createSecurityCheckerForSingleControlProgram(searchedControlProgram);
      
      searchedLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();

      SearchCriteria searchCriteria = new SearchCriteria(searchedForText,
        caseSensitive, extraSearchPanel.searchMicroblocks(),
        extraSearchPanel.searchLabels(), extraSearchPanel
        .searchTextFigures(), extraSearchPanel.searchInsideMultiblocks());
      DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo
      (interaction, searchedControlProgram, searchedControlProgram, this, controlProgramViewInfoLord.getControlProgramPropertyValidation(searchedControlProgram));
      // The returned editor is kept for performReplace, so a replace always acts on the results of
      // the last search.
      searchEditor = findReplaceService.search(searchedLogicBlock, 
        searchCriteria, this, searchedControlProgram.getUndoLord(), 
        displayedFieldEditorInfo, currentValueSetIdentifier, multiblockSecurityChecker);
    }

    public Map<SearchMatch,String> performReplace(List<SearchMatch> replaceWhichObjects, String searchedForText,
        String replaceWithText, boolean caseSensitive)
    {
      // Checked again at replace time because the program may have become locked after the dialog
      // opened.
      if (searchedControlProgram.isLockedFromUser())
      {
        return Collections.emptyMap();
      }
      
      // The items are going to be changed, so clear the highlights
      visibleSelectedHighlightables.clear();

      ReplaceCriteria replaceCriteria = new ReplaceCriteria(replaceWithText);
      
      // Only failed replacements come back in this map; an empty map means every selected match
      // was replaced.
      Map<SearchMatch, DisplayedFieldError> errors = 
        findReplaceService.replace(searchEditor, replaceWhichObjects, replaceCriteria, searchedControlProgram);

      // The messages we create need information on all the error messages from a 
      //  Map that only stores SearchMatch to DisplayedFieldError mappings.
      // Therefore, we maintain a separate map 
      Map<SearchMatch, String> matchToErrorMessage = new LinkedHashMap<>();
      for (Map.Entry<SearchMatch, DisplayedFieldError> entry : errors.entrySet())
      {
        String errorMessage = entry.getValue().getMessage(currentValueSetIdentifier.getLanguageInfo());
        String searchMatchText = entry.getKey().generateText(currentValueSetIdentifier);
        
        // For example, a match text of "AV1" gives "AV1 Error: " followed by the localized
        // message.
        String fullError = searchMatchText + " Error: " + errorMessage;
        
        matchToErrorMessage.put(entry.getKey(), fullError);
      }

      return matchToErrorMessage;
    }

    public void resultsSelected(SearchMatch foundObject)
    {
      // Only one match is selected at a time, so both lists are reset before the new match is
      // recorded.
      visibleSelectedHighlightables.clear();
      allSelectedSearchMatch.clear();
      allSelectedSearchMatch.add(foundObject);
      
      LogicBlock logicBlockWithFoundItem = foundObject.getMultiblockHeritageStack().getCurrentLogicBlock();
      
      // The comparison is by identity: the found item is drawn directly only when its own logic
      // block is the one on screen.
      if (controlProgramViewInfoLord.getCurrentLogicBlock() == logicBlockWithFoundItem)
      {   
        // In this situation, the highlightable is shown on the visible screen.
        Highlightable highlightable = (Highlightable) foundObject.getDefinitionable();
        visibleSelectedHighlightables.add(highlightable);
        
        // The definitionable is assumed to be both Highlightable and Boundable here; any other
        // type throws a ClassCastException.
        Boundable boundable = (Boundable)foundObject.getDefinitionable();
        scrollToBoundable(boundable);
      }
      else
      {
        // In this case, the highlightable that's selected is not visible
        // (i.e. it sits inside a microblock or multiblock that isn't on
        // a visible canvas), so we take the visible microblock or multiblock
        // which contains this object and highlight that.
        Multiblock multiblockInLogicBlock = foundObject.getMultiblockHeritageStack()
        .getMultiblockInLogicBlock(controlProgramViewInfoLord.getCurrentLogicBlock());
        
        // This is null when no multiblock in the current view contains the match; then nothing is
        // highlighted or scrolled to, but the selection is still recorded.
        if (multiblockInLogicBlock != null)
        {
          visibleSelectedHighlightables.add(multiblockInLogicBlock);
          scrollToBoundable(multiblockInLogicBlock);
        }
      }
      
      // The repaint makes paintDecorator draw the updated highlights.
      controlProgramUI.repaint();
    }

    /**
     * Move to make the entire figure visible.
     */
    private void scrollToBoundable(Boundable boundable)
    {
      // We must select the object because a lot of objects, 
      //  like microblocks, support micro-editability,
      // and we won't see the micro-editable items until
      // the whole object is selected.
      selectionService.selectObject(boundable, searchedLogicBlock.getLogicList(), searchedLogicBlock.getSelectionLord(), null, this);
      
      Rectangle scrollToRect = boundable.getBounds();

      // The dialog's screen bounds are passed so the canvas can place the figure above or below
      // the dialog rather than under it.
      controlProgramUI.getLogicBlockCanvas().scrollToCenterRectangle(scrollToRect, 
        findReplaceDialog.getScreenBounds(), 
        ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD);
    }

    public void resultsDoubleClicked(SearchMatch foundObject)
    {
      resultsSelected(foundObject);
    }

    public void closed()
    {
      // Clearing these references keeps the closed search from holding on to the control program
      // and its blocks.
      searchedControlProgram = null;
      searchedLogicBlock = null;
      // Get rid of items we no longer need to reference
      allSelectedSearchMatch.clear();
      visibleSelectedHighlightables.clear();
      
      extraSearchPanel.closing();
      
      controlProgramViewInfoLord.removeActiveControlProgramObserver(this);
      controlProgramUI.getLogicBlockCanvas().removePostDecorator(this);
    }

    public void foundAMatch(SearchMatch searchMatch)
    {
      // Only the first match found is selected automatically, so the view jumps to it once and
      // later matches don't move it.
      boolean selectAfterAdding = findReplaceDialog.getFoundItemCount() == 0;
      String text = searchMatch.generateText(currentValueSetIdentifier); 
      findReplaceDialog.foundAMatch(searchMatch, text, selectAfterAdding);
    }

    public void searchComplete()
    {
      findReplaceDialog.searchComplete();
    }

    public boolean isDesignTime()
    {
      return true;
    }

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
      if (controlProgramViewInfo == null)
      {
        findReplaceDialog.closeOrCancel();
        return;
      }
      
      // Switching to a different control program ends the search, because its results refer to
      // objects in the old program.
      if (searchedControlProgram != controlProgramViewInfo.getControlProgram())
      {
        findReplaceDialog.closeOrCancel();
        return;
      }
      
      /* Select all search matched objects again.
       * 
       * Since there can be multiple items selected, we must make a copy of
       * the list and iterate over it, because we remove elements from the
       * list as part of iterating.
       */
      List<SearchMatch> copyOfAllSelectedSearchMatch = new ArrayList<>(allSelectedSearchMatch);
      // resultsSelected clears allSelectedSearchMatch, so the loop iterates over a copy to reapply
      // every earlier selection.
      while (!copyOfAllSelectedSearchMatch.isEmpty())
      {
        SearchMatch searchMatch = copyOfAllSelectedSearchMatch.remove(0);
        resultsSelected(searchMatch);
      }
    }
    public void availableControlProgramsChanged()
    {
      // Closes the dialog once the searched program is no longer available.
      if (!controlProgramViewInfoLord.hasControlProgram(searchedControlProgram))
      {
        findReplaceDialog.closeOrCancel();
      }
    }

    // Decorator stuff: display the item that's currently being searched after a result has been found.
    public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock,
        float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo,
        ValueSetIdentifier valueSetIdentifier)
    {
      // Only matches visible on the current canvas are drawn, all in the same highlight color.
      for (Highlightable highlightable : visibleSelectedHighlightables)
      {
        highlightable.strongerHighlight(graphics, zoomFactor, highlightColor, valueSetIdentifier);
      }
    }

    public void displayHelp(Window parent)
    {
      htmlViewer.displayPageUnderPrefixAddress("edit_find", parent);
    }
  }
}
