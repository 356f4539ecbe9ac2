/*
 * Builds the graphic properties that one microblock can expose, one editable entry per visible
 * property of its definition, and lets an editor select them and attach comments before saving
 * into a shared GraphicInfo. After the entries are built, each one that matches a GraphicProperty
 * already in the GraphicInfo is linked to it and marked selected, taking over its stored comment.
 * save() then reconciles every entry with the GraphicInfo list: it adds newly selected entries,
 * updates changed comments, removes deselected entries and notifies the Modifiable of each change.
 * A Multiblock yields no entries. Display names come from the current LanguageInfo and are
 * refreshed by languageInfoChanged.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.VisibleProperty;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService.GraphicInfo;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService.GraphicProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GraphicPropertiesForMicroblockEditor {

	/**
	 * Every entry shares the one microblock given to the constructor, so the lookups below need
	 * not compare microblocks.
	 */
	private List<EditableGraphicProperty> availableProperties;
	private GraphicInfo graphicInfo;
	private Modifiable modifiable;
	private LockedFromUser lockedFromUser;
	private LanguageInfo languageInfo;
	/**
	 * True if any entry is marked common; when false, getEditablePropertyInfo ignores the
	 * common-only filter.
	 */
	private boolean hasCommon = false;

	public GraphicPropertiesForMicroblockEditor(GraphicInfo graphicInfo, Modifiable modifiable, LockedFromUser lockedFromUser, Microblock microblock, List<Multiblock> multiblockHeritage, LanguageInfo languageInfo) {
		this.lockedFromUser = lockedFromUser;
		this.modifiable = modifiable;
		this.graphicInfo = graphicInfo;
		// Must be assigned before the entries are built, because each entry's constructor calls
		// updateDisplayName with this field.
		this.languageInfo = languageInfo;
		availableProperties = getGraphicProperties(microblock, multiblockHeritage);
		setSelectedPropertiesInternally(graphicInfo);
	}

	/**
	 * Marks each available entry that matches a stored GraphicProperty as selected and copies its
	 * comment; entries without a match stay unselected with no original.
	 */
	private void setSelectedPropertiesInternally(GraphicInfo graphicInfo) {
		List<GraphicProperty> graphicProperites = graphicInfo.getGraphicProperties();
		Iterator<EditableGraphicProperty> iterator = availableProperties.iterator();
		while(iterator.hasNext()) {
			EditableGraphicProperty editableGraphicProperty = iterator.next();
			if(editableGraphicProperty.isCommon())
				hasCommon = true;
			GraphicProperty graphicProperty = getGraphicProperty(editableGraphicProperty, graphicProperites);
			if(graphicProperty!=null)
				editableGraphicProperty.setOriginalGraphicProperty(graphicProperty);
		}
	}

	private GraphicProperty getGraphicProperty(EditableGraphicProperty editableGraphicProperty, List<GraphicProperty> graphicProperites) {
		Iterator<GraphicProperty> iterator = graphicProperites.iterator();
		while(iterator.hasNext()) {
			GraphicProperty graphicProperty = iterator.next();
			// The argument's static type is GraphicProperty, so this calls the
			// equals(GraphicProperty) overload, not equals(Object).
			if(editableGraphicProperty.equals(graphicProperty))
				return graphicProperty;
		}
		return null;
	}

	/**
	 * With the filter on, an entry is listed if it is selected or common. For example, an
	 * unselected, non-common entry is hidden only when showCommonOnly is true and at least one
	 * entry is common.
	 */
	public List<EditableGraphicProperty> getEditablePropertyInfo(boolean showCommonOnly) {
		if(!hasCommon)
			showCommonOnly = false;
		List<EditableGraphicProperty> properties = new ArrayList<EditableGraphicProperty>();
		Iterator<EditableGraphicProperty> iterator = availableProperties.iterator();
		while(iterator.hasNext()) {
			EditableGraphicProperty property = iterator.next();
			if(property.isSelected() || property.isCommon() || !showCommonOnly)
				properties.add(property);
		}
		return properties;
	}


	/**
	 * Each entry decides on its own whether to add, update or remove its stored GraphicProperty.
	 */
	public void save() {
		List<GraphicProperty> graphicProperites = graphicInfo.getGraphicProperties();
		Iterator<EditableGraphicProperty> iterator = availableProperties.iterator();
		while(iterator.hasNext()) {
			EditableGraphicProperty editableGraphicProperty = iterator.next();
			editableGraphicProperty.save(graphicProperites);
		}
	}

	private List<EditableGraphicProperty> getGraphicProperties(Microblock microblock, List<Multiblock> multiblockHeritage) {
		if(microblock instanceof Multiblock)
			return getMultiblockProperties((Multiblock)microblock, multiblockHeritage);
		else
			return getMicroblockProperties(microblock, multiblockHeritage, languageInfo);
	}

	/**
	 * Always returns a new empty list, so a multiblock editor has no entries and hasCommon stays
	 * false.
	 */
	private List<EditableGraphicProperty> getMultiblockProperties(Multiblock multiblock, List<Multiblock> multiblockHeritage) {
		return new ArrayList<EditableGraphicProperty>();
	}

	public boolean hasCommonProperties() {
		return hasCommon;
	}

	public void languageInfoChanged(LanguageInfo languageInfo) {
		this.languageInfo = languageInfo;
		Iterator<EditableGraphicProperty> iterator = availableProperties.iterator();
		while(iterator.hasNext()) {
			EditableGraphicProperty editableGraphicProperty = iterator.next();
			editableGraphicProperty.updateDisplayName(languageInfo);
		}
	}

	private List<EditableGraphicProperty> getMicroblockProperties(
			Microblock microblock, List<Multiblock> multiblockHeritage,
			LanguageInfo languageInfo) {
		List<EditableGraphicProperty> properties = new ArrayList<GraphicPropertiesForMicroblockEditor.EditableGraphicProperty>();
		// The cast requires the microblock's definition to be a MicroblockDefinition; otherwise a
		// ClassCastException is thrown.
		MicroblockDefinition definition = (MicroblockDefinition) microblock.getDefinition();
		Iterator iterator = definition.getVisibleProperties().iterator();
		while(iterator.hasNext()) {
			VisibleProperty visibleProperty = (VisibleProperty) iterator.next();
			properties.add(new EditableGraphicProperty(microblock, multiblockHeritage, visibleProperty));
		}
		return properties;
	}

	/**
	 * Holds an editor-side copy of one visible property, its selection state and comment, and the
	 * stored GraphicProperty it maps to, if any.
	 */
	public class EditableGraphicProperty {

		private Microblock microblock;
		private String displayNameResourceKey;
		private EditorType type;
		private List<Multiblock> multiblockHeritage;
		private Path path;
		private boolean isSelected = false;
		private boolean isCommon;
		private String comment;
		private String overriddenGQLExpression;
		private String displayName;
		private String viewBuilderControl;
		/**
		 * Null until the entry is matched to a stored property or saved while selected; save()
		 * uses it to decide between adding and updating.
		 */
		private GraphicProperty originalGraphicProperty;

		public EditableGraphicProperty(Microblock microblock, List<Multiblock> multiblockHeritage, VisibleProperty visibleProperty) {
			this.microblock = microblock;
			this.displayNameResourceKey = visibleProperty.getDisplayNameResourceKey();
			this.path = visibleProperty.getPath();
			this.type = visibleProperty.getEditorType();
			this.multiblockHeritage = multiblockHeritage;
			this.isCommon = visibleProperty.isCommon();
			this.overriddenGQLExpression = visibleProperty.getOverriddenGqlExpression();
			this.viewBuilderControl= visibleProperty.getViewBuilderControl();
			this.comment = null;
			updateDisplayName(languageInfo);
		}
		public Microblock getMicroblock() {
			return microblock;
		}
		public String getDisplayNameResourceKey() {
			return displayNameResourceKey;
		}
		public EditorType getType() {
			return type;
		}
		public List<Multiblock> getMultiblockHeritage() {
			return multiblockHeritage;
		}
		public Path getPath() {
			return path;
		}
		public boolean isCommon() {
			return isCommon;
		}
		public String getComment() {
			return comment;
		}
		/**
		 * A blank comment becomes null. A non-null comment forces the entry selected; clearing the
		 * comment leaves the selection as it was.
		 */
		public void setComment(String newComment) {
			if(newComment!=null && newComment.trim().equals(""))
				newComment = null;
			this.comment = newComment;
			if (this.comment!=null)
				setSelected(true);
			updateDisplayName(languageInfo);
		}
		/**
		 * Two entries are equal when path, view-builder control, editor type and microblock match
		 * and their multiblock heritages have the same length with equal reference names position
		 * by position.
		 */
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof EditableGraphicProperty))
				return false;
			EditableGraphicProperty other = (EditableGraphicProperty) obj;
			boolean areEqual = GraphicPropertyService.areEqual(other.path, path)
					&& GraphicPropertyService.areEqual(other.viewBuilderControl, viewBuilderControl)
					&& GraphicPropertyService.areEqual(other.type, type)
					&& other.microblock.equals(microblock);
			if(!areEqual)
				return false;
			// The size check comes before the loop so that the index-wise comparison cannot run
			// past the shorter list.
			if(other.multiblockHeritage.size()!=multiblockHeritage.size())
				return false;
			for(int index=0;areEqual && index< multiblockHeritage.size();index++) {
				Multiblock multiblock = multiblockHeritage.get(index);
				Multiblock otherMultiblock = other.multiblockHeritage.get(index);
				areEqual = multiblock.getReferenceName().equals(otherMultiblock.getReferenceName());
			}
			return areEqual;
		}

		/**
		 * Same rule as equals(Object), applied to a stored GraphicProperty; the constructor uses
		 * it to find an entry's stored counterpart.
		 */
		public boolean equals(GraphicProperty graphicProperty) {
			boolean areEqual = GraphicPropertyService.areEqual(graphicProperty.getPath(), path)
					&& GraphicPropertyService.areEqual(graphicProperty.getViewBuilderControl(), viewBuilderControl)
					&& GraphicPropertyService.areEqual(graphicProperty.getType(), type)
					&& graphicProperty.getMicroblock().equals(microblock);
			if(!areEqual)
				return false;
			if(graphicProperty.getMultiblockHeritage().size()!=multiblockHeritage.size())
				return false;
			for(int index=0;areEqual && index< multiblockHeritage.size();index++) {
				Multiblock multiblock = multiblockHeritage.get(index);
				Multiblock otherMultiblock = graphicProperty.getMultiblockHeritage().get(index);
				areEqual = multiblock.getReferenceName().equals(otherMultiblock.getReferenceName());
			}
			return areEqual;
		}
		@Override
		public String toString() {
			return displayName;
		}
		/**
		 * The display name is the localized key text; a comment adds two spaces, the localized
		 * "comments-appendage" text and the comment.
		 */
		private void updateDisplayName(LanguageInfo languageInfo) {
			displayName = languageInfo.getText(displayNameResourceKey);
			if(comment!=null)
				displayName = displayName + "  " + languageInfo.getText("comments-appendage") + comment;
		}
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		public String getViewBuilderControl() {
			return viewBuilderControl;
		}
		private void setOriginalGraphicProperty(GraphicProperty originalGraphicProperty) {
			this.originalGraphicProperty = originalGraphicProperty;
			copyValuesFromGraphicProperty(this.originalGraphicProperty);
		}
		/**
		 * Any stored counterpart means the property was chosen before, so the entry is marked
		 * selected as well as taking its comment.
		 */
		public void copyValuesFromGraphicProperty(GraphicProperty graphicProperty) {
			isSelected = true;
			comment = graphicProperty.getComment();
			updateDisplayName(languageInfo);
		}
		public GraphicProperty convertToGraphicProperty() {
			return new GraphicProperty(microblock, path, type, viewBuilderControl, displayNameResourceKey, multiblockHeritage, isCommon, overriddenGQLExpression, comment);
		}
		/**
		 * A selected entry with no original is added as a new GraphicProperty and becomes the
		 * original, so a second save does not add it again. A selected entry with an original is
		 * updated only if the comment differs. An unselected entry with an original is removed
		 * from the list. Every change calls setModified.
		 */
		private void save(List<GraphicProperty> graphicProperites) {
			if(isSelected) {
				if(originalGraphicProperty == null) {
					GraphicProperty graphic = convertToGraphicProperty();
					graphicProperites.add(graphic);
					originalGraphicProperty = graphic;
					modifiable.setModified(false, Modifiable.OTHER);
				} else if(!areEqual(originalGraphicProperty.getComment(), comment)) {
					originalGraphicProperty.setComment(comment);
					modifiable.setModified(false, Modifiable.OTHER);
				}
			} else {
				if(originalGraphicProperty != null) {
					graphicProperites.remove(originalGraphicProperty);
					modifiable.setModified(false, Modifiable.OTHER);
				}
			}
		}
		/**
		 * Returns the override if present, null when there is no path, and otherwise the
		 * expression built from the microblock for the path.
		 */
		public String getGQLForDebugPurposesAsItsSlow() {
			if(overriddenGQLExpression!=null)
				return overriddenGQLExpression;
			if(path==null)
				return null;
			GQLProperty gqlProperty;
			gqlProperty = microblock.getGQLProperty(path, false);
			return gqlProperty.getGqlExpression();
		}
	}

	/**
	 * Null-tolerant comparison: two nulls are equal, and one null with one string is not.
	 */
	private boolean areEqual(String string1, String string2) {
		if(string1==null || string2==null)
			return string2==string1;
		return string1.equals(string2);
	}

	public boolean isLockedFromUser() {
		return lockedFromUser.isLockedFromUser();
	}

	/**
	 * Returns the first entry whose path equals the argument, or null. The argument must be
	 * non-null.
	 */
	public EditableGraphicProperty getGraphicPropertyFromPath(Path path) {
		EditableGraphicProperty graphicProperty = null;
		Iterator iterator = availableProperties.iterator();
		while(iterator.hasNext() && graphicProperty==null) {
			graphicProperty = (EditableGraphicProperty) iterator.next();
			if(!path.equals(graphicProperty.getPath()))
				graphicProperty = null;
		}
		return graphicProperty;
	}

	/**
	 * Returns the first entry with this view-builder control, or null. The argument must be
	 * non-null because equals is called on it.
	 */
	public EditableGraphicProperty getGraphicPropertyFromViewBuilderControl(String viewbuilderControl) {
		EditableGraphicProperty graphicProperty = null;
		Iterator iterator = availableProperties.iterator();
		while(iterator.hasNext() && graphicProperty==null) {
			graphicProperty = (EditableGraphicProperty) iterator.next();
			if(!viewbuilderControl.equals(graphicProperty.getViewBuilderControl()))
				graphicProperty = null;
		}
		return graphicProperty;
	}

	/**
	 * Matches case-insensitively. Entries whose expression is null never match, because
	 * equalsIgnoreCase(null) is false.
	 */
	public EditableGraphicProperty getGraphicPropertyFromGQLForDebugPurposesAsItsSlow(String gqlExpression) {
		Iterator iterator = availableProperties.iterator();
		while(iterator.hasNext()) {
			EditableGraphicProperty editableGraphicProperty = (EditableGraphicProperty) iterator.next();
			if(gqlExpression.equalsIgnoreCase(editableGraphicProperty.getGQLForDebugPurposesAsItsSlow()))
				return editableGraphicProperty;
		}
		return null;
	}
}
