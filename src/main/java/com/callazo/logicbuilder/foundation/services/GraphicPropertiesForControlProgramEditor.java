/*
 * Keeps an editable working copy of the graphic properties attached to a control program, plus the
 * program's comment text, so an editor can remove entries and change the comment before
 * committing. The constructor wraps each stored GraphicProperty in an inner
 * EditableGraphicProperty that reads through to it. Removals only move wrappers from the working
 * list to a deleted list and leave the program alone. Only save() writes back: it removes each
 * deleted original from the program's list, stores the comment, and flags the program modified if
 * anything changed. The lookup methods scan the working list for the first entry on a given
 * microblock that matches a control, a path or a GQL text.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService.GraphicProperty;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GraphicPropertiesForControlProgramEditor {
	
	/**
	 * Colour passed to every strongerHighlight call made by the wrappers below.
	 */
	private static final Color highlightColor = new Color(128, 128, 255);
	private ControlProgram controlProgram;
	/**
	 * Entries still shown in the editor, in the order of the program's property list at
	 * construction time.
	 */
	private List<EditableGraphicProperty> workingGraphicProperties;
	/**
	 * Entries removed since construction; save() applies them to the program but never clears this
	 * list.
	 */
	private List<EditableGraphicProperty> deletedGraphicProperties;
	private LanguageInfo languageInfo;
	private String controlProgramComments;

	public GraphicPropertiesForControlProgramEditor(
			ControlProgram controlProgram, LanguageInfo languageInfo) {
		this.workingGraphicProperties = new ArrayList<EditableGraphicProperty>();
		this.deletedGraphicProperties = new ArrayList<EditableGraphicProperty>();
		this.controlProgram = controlProgram;
		this.languageInfo = languageInfo;
		this.controlProgramComments = this.controlProgram.getGraphicInfo().getComments();
		// A missing comment is held as an empty string, so later trim() and equals() calls on it
		// need no null check.
		if(this.controlProgramComments==null)
			controlProgramComments = "";
		Iterator<GraphicProperty> iterator = controlProgram.getGraphicInfo().getGraphicProperties().iterator();
		while(iterator.hasNext()) {
			GraphicProperty originalGraphicProperty = iterator.next();
			EditableGraphicProperty editableGraphicProperty = new EditableGraphicProperty(originalGraphicProperty);
			workingGraphicProperties.add(editableGraphicProperty);
		}
	}
	
	/**
	 * Read-only view of one stored GraphicProperty; keeping the original reference lets save()
	 * remove exactly that object from the program's list.
	 */
	public class EditableGraphicProperty {
		
		private GraphicProperty originalGraphicProperty;
		
		public EditableGraphicProperty(GraphicProperty originalGraphicProperty) {
			this.originalGraphicProperty = originalGraphicProperty;
		}
		public Microblock getMicroblock() {
			return originalGraphicProperty.getMicroblock();
		}
		public String getDisplayNameResourceKey() {
			return originalGraphicProperty.getDisplayNameResourceKey();
		}

		/**
		 * Joins the reference names of the enclosing multiblocks and then the microblock with "/".
		 * For example, heritage [A, B] and microblock C give "A/B/C"; a null heritage gives just
		 * "C".
		 */
		private String getMultiblockParentsPath() {
			List<Multiblock> multiblockList = originalGraphicProperty.getMultiblockHeritage();
			if(multiblockList == null)
				return originalGraphicProperty.getMicroblock().getReferenceName();
			StringBuffer buffer = new StringBuffer();
			Iterator<Multiblock> iterator2 = multiblockList.iterator();
			while(iterator2.hasNext()) {
				Multiblock multiblock = iterator2.next();
				buffer.append(multiblock.getReferenceName());
				buffer.append("/");
			}
			buffer.append(originalGraphicProperty.getMicroblock().getReferenceName());
			return buffer.toString();
		}
		/**
		 * The separator after the path is "/" when the property has no view-builder control and "
		 * - " when it does. A non-null comment is appended after two spaces and the localized
		 * "comments-appendage" text.
		 */
		public String toString(LanguageInfo languageInfo) {
			String text;
			if (originalGraphicProperty.getViewBuilderControl() == null)
				text = getMultiblockParentsPath() + "/" + languageInfo.getText(originalGraphicProperty.getDisplayNameResourceKey());
			else
				text = getMultiblockParentsPath() + " - " + languageInfo.getText(originalGraphicProperty.getDisplayNameResourceKey());
			if(originalGraphicProperty.getComment()!=null)
				text = text + "  " + languageInfo.getText("comments-appendage") + originalGraphicProperty.getComment();
			return text;
		}

		@Override
		public String toString() {
			// Uses the outer editor's LanguageInfo, so the text follows the language given to the
			// constructor.
			return toString(languageInfo);
		}
		
		/**
		 * With no enclosing multiblocks the microblock itself is highlighted. Otherwise each
		 * heritage multiblock is highlighted, but only if it belongs to the given logic block's
		 * list, so the highlight lands on what is drawn in that block.
		 */
		public void strongerHighlight(Graphics2D g2, LogicBlock logicBlock, float zoomFactor,
				DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
			if(originalGraphicProperty.getMultiblockHeritage().isEmpty())
				originalGraphicProperty.getMicroblock().strongerHighlight(g2, zoomFactor, highlightColor, valueSetIdentifier);
			else {
				Iterator<Multiblock> iterator = originalGraphicProperty.getMultiblockHeritage().iterator();
				while(iterator.hasNext()) {
					Multiblock multiblock = iterator.next();
					if(logicBlock.getLogicList().getMultiblocks().contains(multiblock))
						multiblock.strongerHighlight(g2, zoomFactor, highlightColor, valueSetIdentifier);
				}
			}
		}

		/**
		 * An overridden GQL expression takes precedence; otherwise the expression is rebuilt from
		 * the microblock for the stored path.
		 */
		public String getGQLForDebugPurposesAsItsSlow() {
			if(originalGraphicProperty.getOverridenGqlExpression()!=null)
				return originalGraphicProperty.getOverridenGqlExpression();
			GQLProperty gqlProperty;
			gqlProperty = originalGraphicProperty.getMicroblock().getGQLProperty(originalGraphicProperty.getPath(), false);
			return gqlProperty.getGqlExpression();	
		}
	}
	
	public int getSize() {
		return workingGraphicProperties.size();
	}
	
	public EditableGraphicProperty getPropertyAt(int index) {
		return workingGraphicProperties.get(index);
	}
	
	/**
	 * Moves the entry to the deleted list; the program itself changes only on save().
	 */
	public void remove(EditableGraphicProperty editableGraphicProperty) {
		workingGraphicProperties.remove(editableGraphicProperty);
		deletedGraphicProperties.add(editableGraphicProperty);
	}

	/**
	 * Returns the index to select after removal: -1 for null or empty input or when nothing is
	 * left, otherwise the first removed index clamped to the new last index. For example, with 5
	 * entries, removing {3, 4} leaves 3, and 3 > 2, so 2 is returned. A repeated index removes a
	 * second, different entry or throws.
	 */
	public int remove(int[] indeciesToRemove) {
		if(indeciesToRemove==null || indeciesToRemove.length==0)
			return-1;
		// Sorts the caller's array in place; the sort is needed both to find the lowest index and
		// for the descending loop.
		Arrays.sort(indeciesToRemove);
		int firstSelected = indeciesToRemove[0];
		// Walking from the highest index down keeps each lower index pointing at the same entry
		// while earlier ones are removed.
		for (int index=indeciesToRemove.length-1;index>=0;index--){
			int indexToRemove = indeciesToRemove[index];
			EditableGraphicProperty graphicProperty = getPropertyAt(indexToRemove);
			workingGraphicProperties.remove(graphicProperty);
			deletedGraphicProperties.add(graphicProperty);
		}
		if(workingGraphicProperties.isEmpty())
			return -1;
		else {
			if(firstSelected>workingGraphicProperties.size()-1)
				return workingGraphicProperties.size()-1;
			else
				return firstSelected;
		}
	}

	/**
	 * A deletion counts as a change even if the original was already gone from the program's list.
	 */
	public void save() {
		boolean changesMade = false;
		Iterator<EditableGraphicProperty> iterator = deletedGraphicProperties.iterator();
		while(iterator.hasNext()) {
			EditableGraphicProperty deletedEditableGraphicProperty = iterator.next();
			controlProgram.getGraphicInfo().getGraphicProperties().remove(deletedEditableGraphicProperty.originalGraphicProperty);
			changesMade = true;
		}
		if(saveControlProgramComments())
			changesMade = true;
		if(changesMade)
			controlProgram.setModified(false, Modifiable.OTHER);
	}

	/**
	 * A comment that is blank after trimming is stored as null. Any other text is stored only when
	 * it differs from the stored value. The return value reports whether the program's comment was
	 * changed.
	 */
	private boolean saveControlProgramComments() {
		if(controlProgramComments.trim().equals("")) {
			if(controlProgram.getGraphicInfo().getComments()!=null) {
				controlProgram.getGraphicInfo().setComments(null);
				return true;
			}
		} else if(!controlProgramComments.equals(controlProgram.getGraphicInfo().getComments())) {
			controlProgram.getGraphicInfo().setComments(controlProgramComments);
			return true;
		}
		return false;
	}

	public String getControlProgramComments() {
		return controlProgramComments;
	}

	public void setControlProgramComments(String comments) {
		this.controlProgramComments = comments;
	}

	/**
	 * Returns the first working entry on this exact microblock instance whose view-builder control
	 * equals the given name, or null. The name must be non-null because equals is called on it.
	 */
	public EditableGraphicProperty getGraphicPropertyFromViewBuilderControl(Microblock microblock, String viewbuilderControl) {
		EditableGraphicProperty graphicPropertyOfInterest = null;
		Iterator<EditableGraphicProperty> iterator = workingGraphicProperties.iterator();
		while(iterator.hasNext() && graphicPropertyOfInterest==null) {
			EditableGraphicProperty graphicProperty = iterator.next();
			// Microblocks are compared by identity, not equals.
			if(graphicProperty.getMicroblock() != microblock)
				continue;
			String viewBuilderControl = graphicProperty.originalGraphicProperty.getViewBuilderControl();
			if(!viewbuilderControl.equals(viewBuilderControl))
				continue;
			graphicPropertyOfInterest = graphicProperty;
		}
		return graphicPropertyOfInterest;
	}
	
	public EditableGraphicProperty getGraphicPropertyFromPath(Microblock microblock, Path path) {
		EditableGraphicProperty graphicPropertyOfInterest = null;
		Iterator<EditableGraphicProperty> iterator = workingGraphicProperties.iterator();
		while(iterator.hasNext() && graphicPropertyOfInterest==null) {
			EditableGraphicProperty graphicProperty = iterator.next();
			if(graphicProperty.getMicroblock() != microblock)
				continue;
			Path graphicPropertyPath = graphicProperty.originalGraphicProperty.getPath();
			if(!path.equals(graphicPropertyPath))
				continue;
			graphicPropertyOfInterest = graphicProperty;
		}
		return graphicPropertyOfInterest;
	}

	public EditableGraphicProperty getGraphicPropertyFromGQL(Microblock microblock, String gql) {
		EditableGraphicProperty graphicPropertyOfInterest = null;
		Iterator<EditableGraphicProperty> iterator = workingGraphicProperties.iterator();
		while(iterator.hasNext() && graphicPropertyOfInterest==null) {
			EditableGraphicProperty graphicProperty = iterator.next();
			if(graphicProperty.getMicroblock() != microblock)
				continue;
			// Computed only for entries on the requested microblock, which limits the slow GQL
			// lookups; the gql argument must be non-null.
			String graphicPropertyGQLForDebugPurposesAsItsSlow = graphicProperty.getGQLForDebugPurposesAsItsSlow();
			if(!gql.equals(graphicPropertyGQLForDebugPurposesAsItsSlow))
				continue;
			graphicPropertyOfInterest = graphicProperty;
		}
		return graphicPropertyOfInterest;
	}
}
