/*
 * Searches a logic block for text matches and reports each one as it is found. It walks the
 * block's list and, when the criteria ask for it, every nested multiblock the security checker
 * allows editing. For each microblock, label or text figure it builds that element's field editor,
 * and each searchable displayed field is tested against the criteria. Each match goes to the
 * search interaction with a snapshot of the multiblock path. The whole search runs inside the
 * constructor, between startedSearch and searchComplete.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.security.MultiblockSecurityCheckerForControlProgram;
import com.callazo.logicbuilder.foundation.search.SearchCriteria;
import com.callazo.logicbuilder.foundation.search.SearchMatch;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Iterator;

public class SearchEditor
{
    private ServiceDirector serviceDirector;
    private FindReplaceService.SearchInteraction searchInteraction;
    private SearchCriteria searchCriteria;
    private CompoundMemento compoundMemento;
    private DisplayedFieldEditorInfo displayedFieldEditorInfo;
    private ValueSetIdentifier valueSetId;
    /**
     * One instance is reused for every element, and searchInDefinitionable re-initializes it
     * before each buildEditorUI call, so its fields always describe the element being built.
     */
    private DisplayedFieldFactoryInteraction displayedFieldFactoryInteraction = new DisplayedFieldFactoryInteraction();
    private MultiblockSecurityCheckerForControlProgram multiblockSecurityChecker;

    public SearchEditor(ServiceDirector serviceDirector, FindReplaceService.SearchInteraction searchInteraction, LogicBlock startingLogicBlock, 
            SearchCriteria searchCriteria, DisplayedFieldEditorInfo displayedFieldEditorInfo, UndoList undoList,
    		ValueSetIdentifier valueSet, MultiblockSecurityCheckerForControlProgram checker)
    {
        this.serviceDirector        = serviceDirector;
        this.searchInteraction      = searchInteraction;
        this.searchCriteria         = searchCriteria;
        this.displayedFieldEditorInfo = displayedFieldEditorInfo;
        this.valueSetId             = valueSet;
        this.multiblockSecurityChecker = checker;
        // Every field editor created during the search is given this same memento, which package
        // code can later retrieve through getCompoundMemento.
        this.compoundMemento        = new CompoundMemento(undoList);
        // The stack starts at the top block and is stepped into and out of as nested multiblocks
        // are searched, so it always holds the path to the block currently being visited.
        MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(startingLogicBlock);
        searchInteraction.startedSearch();
        // The search is synchronous, so every foundAMatch call happens before searchComplete and
        // before the constructor returns.
        search(startingLogicBlock, multiblockHeritageStack);
        searchInteraction.searchComplete();
    }

    SearchCriteria getSearchCriteria() 
    {
        return searchCriteria;
    }
    
    CompoundMemento getCompoundMemento()
    {
        return compoundMemento;
    }

    private void search(final LogicBlock logicBlock, final MultiblockHeritageStack multiblockHeritageStack)
    {
        // Computed per logic block from the criteria, so only the element kinds the user asked for
        // reach the visitor below.
        int whatToVisit = getWhatToVisit();
        final LogicList logicList = logicBlock.getLogicList();
        logicList.visitElements(whatToVisit, new LogicListVisitor()
        {
            public void visitingMicroblock(Microblock microblock)
            {
                searchInDefinitionable(logicList, microblock, multiblockHeritageStack);
            }
            
            public void visitingLabel(Label label)
            {   
                searchInDefinitionable(logicList, label, multiblockHeritageStack);                
            }
            
            // Wires are ignored, and getWhatToVisit never requests them.
            public void visitingWire(Wire wire)
            {
            }
            
            public void visitingFigure(Figure figure)
            {
                // Only text figures are searched, and other figures are passed over.
                if (figure instanceof TextFigure)
                    searchInDefinitionable(logicList, figure, multiblockHeritageStack);
            }
        });
        
        // Nested multiblocks are searched after this list's own elements, so results come
        // depth-first, with each block's elements reported before those of its children.
        searchMultiblocks(multiblockHeritageStack, logicList);
    }

	private void searchMultiblocks(final MultiblockHeritageStack multiblockHeritageStack, final LogicList logicList)
	{
		// When the criteria exclude multiblocks, the search stops at the starting block's own
		// elements.
		if (!searchCriteria.searchInsideMultiblocks())
            return;
        
        Iterator iterator = logicList.getMultiblocks().iterator();
        while (iterator.hasNext())
        {
            Multiblock multiblock = (Multiblock) iterator.next();
        	// A multiblock the checker refuses is skipped along with everything nested inside it.
        	if (multiblockSecurityChecker.canEdit(multiblock))
    		{
	            // Stepping in before recursing and out afterwards keeps the stack matching the
	            // current nesting depth for later siblings.
	            multiblockHeritageStack.stepIntoMultiblock(multiblock);
	            search(multiblock.getLogicBlock(), multiblockHeritageStack);
	            multiblockHeritageStack.stepOutOfMultiblock();
    		}
        }
	}

    private int getWhatToVisit() 
    {
        // Example: with microblocks and text figures requested, the result is 1 | 8 = 9.
        int whatToSearch = 0;
        
        // Flags for LogicList.visitElements: 1 = microblocks, 2 = labels, 8 = figures
        if (searchCriteria.searchMicroblocks())
            whatToSearch |= 1;
        
        if (searchCriteria.searchLabels())
            whatToSearch |= 2;
        
        if (searchCriteria.searchTextFigures())
            whatToSearch |= 8;
        
        return whatToSearch;
    }

    private void searchInDefinitionable(LogicList logicList, Definitionable definitionable, MultiblockHeritageStack multiblockHeritageStack) 
    {
        // Build the element's DisplayedFieldEditor on our compoundMemento and search the fields it displays.
        DisplayedFieldEditor editor = definitionable.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, 
                definitionable, compoundMemento, serviceDirector, valueSetId);
        
        // A definition that yields no editor has no fields to search, so the element is skipped.
        if (editor == null)
            return;
        
        // We can use a DisplayedFieldFactoryInteraction to receive callbacks when fields are added.
        displayedFieldFactoryInteraction.initialize(definitionable, multiblockHeritageStack);
        // Building the UI triggers the factory callbacks below, which do the actual per-field
        // matching.
        editor.buildEditorUI(displayedFieldFactoryInteraction);
    }

    /**
     * Used only as a hook: it intercepts each field's component creation to run the search and
     * builds no UI.
     */
    private class DisplayedFieldFactoryInteraction extends DisplayedFieldFactoryInteractionAdapter
    {
        private Definitionable definitionable;
        private MultiblockHeritageStack multiblockHeritageStack;

        public void initialize(Definitionable definitionable, MultiblockHeritageStack multiblockHeritageStack)
        {
            this.definitionable = definitionable;
            this.multiblockHeritageStack = multiblockHeritageStack;
        }

        public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece displayedFieldPiece, DisplayedField displayedField, ValueSetIdentifier valueSetIdentifier)
        {
            // Fields whose editor type is not searchable are never tested against the criteria.
            if (displayedField.getEditorType().isSearchable())
                searchInDisplayedField(definitionable, displayedField, multiblockHeritageStack);
            // Returning null means no component is made, because the build pass serves only to
            // list the fields.
            return null;
        }
    }
    
    private void searchInDisplayedField(Definitionable definitionable, DisplayedField displayedField, MultiblockHeritageStack multiblockHeritageStack)
    {
        // A field that does not match is dropped without any report.
        if (!searchCriteria.isTextuallyAMatch(displayedField))
            return;

        // The match keeps its own copy of the MultiblockHeritageStack, since the search keeps changing this one.
        SearchMatch match = new SearchMatch(definitionable, displayedField, new MultiblockHeritageStack(multiblockHeritageStack));
        searchInteraction.foundAMatch(match);
    }
}
