/*
 * Holds the image-association data of one image control. That data covers the source, overlay and
 * preview images, names for the stored image files, table and column settings, and the
 * associations kept in z-order. add appends and re-sorts only when needed, using a partial order:
 * label-only associations come first, and an association follows any association it contains. The
 * saved-format version depends on whether a table reference or an oval part is present. search
 * checks eight string properties of each association and reports each match as a result that can
 * later write a replaced value back. getSmallestRectangle grows a bounding box from the source
 * image and each association's region, mask and parts.
 */
package com.callazo.green.builder.foundation.association;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.serialization.GeneratedInfo;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ImageMap {
	/**
	 * Version pair used when there is no table reference and no oval part; the pair below is used
	 * otherwise.
	 */
	private static final String ASSOCIATION_CURRENT_VERSION = "2.5.009";
	private static final String ASSOCIATION_MINIMUM_VERSION_REQUIRED = "2.5";
	private static final String TABLE_AND_OVALS_CURRENT_VERSION = "20.0.000";
	private static final String TABLE_AND_OVALS_MINIMUM_VERSION = "20.0";
	/**
	 * File-name suffixes appended to the map name by the generate…ImageName methods.
	 */
	private static final String FOREGROUND_IMAGE_NAME = "_foreground.png";
	private static final String ORIGINAL_IMAGE_NAME = "_original.png";
	private static final String BACKGROUND_IMAGE_NAME = "_background.png";
	/**
	 * Resource keys that label search results and select the setter in
	 * AssociationSearchResult.setNewValue, so each property needs its own key.
	 */
	public static final String PATH_RESOURCE = "image-association.properties.path";
	public static final String LINK_ACTION_RESOURCE = "link.action";
	public static final String LINK_ACTION_CATEGORY_RESOURCE = "link.action-category";
	public static final String LINK_INSTANCE_RESOURCE = "link.instance";
	public static final String LINK_FACET_RESOURCE = "link.facet";
	public static final String LABEL_TEXT_RESOURCE = "image-association.properties.label-text";
	public static final String HOVER_TEXT = "image-association.properties.hover-text";
	public static final String TOGGLE_OVERLAY = "image-association.toggle-overlay";
	public static final String USER_DEFINED_EXPRESSION_RESOURCE = "image-association.properties.user-defined";

	private BufferedImage sourceBufferedImage;
	private String originalSourceImageName;
	private boolean isSourceImageDithered;
	private String storedSourceImageName;
	private BufferedImage previewImage;
	private BufferedImage overlayImage;
	private String overLayName;

	/**
	 * setOverlayImage switches this on exactly when the image is non-null, and removeOverlayImage
	 * switches it off.
	 */
	private boolean showOverlay; // user can modify this value if an overlay
									// image is set.
	private String mapName;
	private String tableReferenceName;
	private String defaultColumn;
	private String columnLocalVariable;
	private String variables;
	// this is (or should be) a List of ImageAssociationsWithNode
	private List<ImageAssociation> associationsInZOrder = new ArrayList<ImageAssociation>();
	private StatusColorPaletteMap statusColorPaletteMap = new StatusColorPaletteMap();
	/**
	 * Shared by all instances; the comparator keeps no state.
	 */
	private static AssociationSorter sorter = new AssociationSorter();
	/**
	 * A zero offset until set; only getSourceImageRectangle reads it.
	 */
	private Dimension sourceImageOffset = new Dimension();
	private ImageControl imageControl = null;
	private GeneratedInfo previouslySavedGeneratedInfo;

	public boolean isUsingOverlay() {
		return overlayImage != null;
	}

	/**
	 * @param uniqueReferenceMapName
	 *            reference name of associated map, bullet list grid, etc.
	 */
	public ImageMap(ImageControl imageControl, String uniqueReferenceMapName) {
		this.imageControl = imageControl;
		this.mapName = uniqueReferenceMapName;
	}

	/**
	 * @return the previouslySavedGeneratedInfo
	 */
	public GeneratedInfo getPreviouslySavedGeneratedInfo() {
		// The fallback is created fresh on each call and not stored, so changes made to it are
		// lost unless passed to the setter.
		if (previouslySavedGeneratedInfo != null) {
			return previouslySavedGeneratedInfo;
		}

		return new GeneratedInfo(mapName);

	}

	/**
	 * @param previouslySavedGeneratedInfo
	 *            the previouslySavedGeneratedInfo to set
	 */
	public void setPreviouslySavedGeneratedInfo(GeneratedInfo previouslySavedGeneratedInfo) {
		this.previouslySavedGeneratedInfo = previouslySavedGeneratedInfo;
	}

	public void setSourceImage(BufferedImage sourceBufferedImage, View view, String storedSourceImageName,
			String originalSourceImageName, boolean isDitheredImage) {
		this.sourceBufferedImage = sourceBufferedImage;
		this.originalSourceImageName = originalSourceImageName;
		this.isSourceImageDithered = isDitheredImage;
		this.storedSourceImageName = storedSourceImageName;

		// Updates the image control only when its file path differs from the stored name, ignoring
		// case, so an unchanged image is not reset.
		if (!this.imageControl.getImageFilePath().equalsIgnoreCase(storedSourceImageName)) {
			imageControl.setImageInternal(view, storedSourceImageName, originalSourceImageName);
		}
	}

	/**
	 * Sets only the name and the dither flag; the buffered image and the stored name stay as they
	 * were.
	 */
	public void setSourceImageFile(File sourceImage) {
		this.originalSourceImageName = sourceImage.getName();
		this.isSourceImageDithered = ImageMap.isDitheredImage(sourceImage);
	}

	public static boolean isDitheredImage(File imageFile) {
		// Case-insensitive suffix test on the name: "map.JPG" gives true, "map.png" false.
		return imageFile.getName().toLowerCase().endsWith("jpeg")
				|| imageFile.getName().toLowerCase().endsWith("jpg");
	}

	public static byte[] readFileByteArray(File file) {
		// The array is sized to the file length cast to int and filled by a single read call; any
		// exception, such as a missing file, makes the method return null.
		try (FileInputStream fileInput = new FileInputStream(file)) {
			int length = (int) file.length();
			byte[] array = new byte[length];
			fileInput.read(array);
			return array;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return Returns the sourceImage.
	 */
	public String getOriginalSourceImageName() {
		return originalSourceImageName;
	}

	/**
	 * @param sourceImageName
	 *            The sourceImageName to set.
	 */
	public void setOriginalSourceImageName(String sourceImageName) {
		this.originalSourceImageName = sourceImageName;
	}

	/**
	 * @return Returns the sourceImageDithered.
	 */
	public boolean isSourceImageDithered() {
		return isSourceImageDithered;
	}

	/**
	 * @param sourceImageDithered
	 *            The sourceImageDithered to set.
	 */
	public void setSourceImageDithered(boolean sourceImageDithered) {
		this.isSourceImageDithered = sourceImageDithered;
	}

	/**
	 * @return Returns the mapName.
	 */
	public String getMapName() {
		return mapName;
	}

	/**
	 * @param mapName
	 *            The mapName to set.
	 */
	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	/**
	 * Returns the live list, so additions made through it skip the z-order sorting that add
	 * performs.
	 */
	public List<ImageAssociation> getAssociationsInZOrder() {
		return associationsInZOrder;
	}

	/**
	 * Get an iterator over the <code>ImageAssociation</code>s in z-order.
	 * 
	 * @return iterator over the <code>ImageAssociation</code>s
	 */
	public Iterator<ImageAssociation> iterator() {
		return associationsInZOrder.iterator();
	}

	/**
	 * Removes the first element equal to the argument by equals, which is reflection-based for
	 * ImageAssociationWithNode.
	 */
	public void remove(ImageAssociation association) {
		associationsInZOrder.remove(association);
	}

	/**
	 * @return Returns the overlayImage.
	 */
	public BufferedImage getOverlayImage() {
		return overlayImage;
	}

	/**
	 * @param overlayImage
	 *            The overlayImage to set.
	 */
	public void setOverlayImage(BufferedImage overlayImage, String resourceKey) {
		this.overlayImage = overlayImage;
		this.overLayName = resourceKey;
		// Overlay visibility follows whether an image was given.
		setShowOverlay((overlayImage != null));
	}

	public void removeOverlayImage() {
		this.overlayImage = null;
		this.overLayName = null;
		setShowOverlay(false);
	}

	public String getOverLayName() {
		return this.overLayName;
	}

	public void clear() {
		this.associationsInZOrder.clear();
	}

	/**
	 * Add an <code>ImageAssociation</code>.
	 * 
	 * @param association
	 *            the new <code>ImageAssociation</code>
	 */
	public void add(ImageAssociation association) {
		// Appended at the end first; when none of the other associations must follow it, the list
		// stays in order without a full sort.
		this.associationsInZOrder.add(association);
		// The list is already in z-order, so it is re-sorted only when an association in it must
		// follow the new one. Pairs the sorter calls equal keep their insertion order.
		for (ImageAssociation other : this.associationsInZOrder) {
			// Example: adding a label-only association to a list holding a region association
			// makes compare return 1 for that pair, which triggers a full re-sort.
			if (other != association && sorter.compare(other, association) > 0) {
				resortZOrder();
				return;
			}
		}
	}

	public void resortZOrder() {
		sortInZOrder(this.associationsInZOrder);
	}

	/**
	 * A selection-style ordering for a comparator that defines only a partial order: each round
	 * takes the earliest remaining item that does not need to follow any other remaining item.
	 * Example: for [A, B] where A contains B, A is blocked by B, so B is placed first and then A.
	 * If every item is blocked, pick stays 0 and the first item is taken, so the loop always ends.
	 * The cost grows with the cube of the list size.
	 */
	private static void sortInZOrder(List<ImageAssociation> list) {
		// Copies first because the target list is also the source and is cleared next.
		List<ImageAssociation> remaining = new ArrayList<ImageAssociation>(list);
		list.clear();
		while (!remaining.isEmpty()) {
			int pick = 0;
			for (int i = 0; i < remaining.size(); i++) {
				boolean blocked = false;
				for (ImageAssociation other : remaining) {
					if (other != remaining.get(i) && sorter.compare(remaining.get(i), other) > 0) {
						blocked = true;
						break;
					}
				}
				if (!blocked) {
					pick = i;
					break;
				}
			}
			list.add(remaining.remove(pick));
		}
	}

	/**
	 * A return of 0 means there is no ordering constraint between the pair, not equality, and the
	 * relation need not be transitive; sortInZOrder checks every pair for that reason.
	 */
	private static class AssociationSorter implements Comparator {

		/**
		 * @see Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Object o1, Object o2) {
			ImageAssociation a = (ImageAssociation) o1;
			ImageAssociation b = (ImageAssociation) o2;

			// Label-only means a label with neither a navigation region nor variable colour.
			boolean aLabelOnly = a.hasLabel() && !a.hasNavigationRegion() && !a.hasVariableColor();
			boolean bLabelOnly = b.hasLabel() && !b.hasNavigationRegion() && !b.hasVariableColor();

			// associations holding only a label sort ahead of the others;
			// an association sorts after any association it contains
			if (a.contains(b) || (bLabelOnly && !aLabelOnly)) {
				return 1;
			} else if (b.contains(a) || (aLabelOnly && !bLabelOnly)) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Collects every association whose key equals the argument, in z-order; for
	 * ImageAssociationWithNode the key is its path.
	 */
	public List<ImageAssociation> getAllAssocations(String key) {
		List<ImageAssociation> things = new ArrayList<ImageAssociation>();
		Iterator<ImageAssociation> iterator = iterator();
		while (iterator.hasNext()) {
			ImageAssociation assoc = iterator.next();
			if (assoc.getKey().equals(key)) {
				things.add(assoc);
			}
		}

		return things;
	}
	
	public boolean hasAssociation(String associatedObject) {
		boolean foundIt = false;
		Iterator iterator = iterator();
		// Stops at the first key that matches.
		while(iterator.hasNext() && !foundIt) {
			ImageAssociation assoc = (ImageAssociation)iterator.next();
			if (assoc.getKey().equals(associatedObject)) {
				foundIt = true;
			}
		}
		
		return foundIt;
	}

	public String getStoredSourceImageName() {
		return this.storedSourceImageName;
	}

	public VersionHelper getImageMapVersion() {
		// Example: a table reference of "   " counts as absent, so without ovals the association
		// pair is used.
		if (!hasTableReference() && !hasOvals()) {
			return new VersionHelper(ASSOCIATION_CURRENT_VERSION, ASSOCIATION_MINIMUM_VERSION_REQUIRED);

		}
		return new VersionHelper(TABLE_AND_OVALS_CURRENT_VERSION, TABLE_AND_OVALS_MINIMUM_VERSION);
	}

	private boolean hasTableReference() {
		// Trimming makes a whitespace-only name count as no table reference.
		return this.tableReferenceName != null && !this.tableReferenceName.trim().isEmpty();
	}

	private boolean hasOvals() {
		for (ImageAssociation imageAssociation : associationsInZOrder) {
			// A single association with an oval part is enough.
			if (imageAssociation.hasPart(PartType.Oval))
				return true;
		}
		return false;
	}

	/**
	 * Example: map "m" with stamp "S" gives "mS_foreground.png"; the background name follows the
	 * same pattern.
	 */
	public String generateForegroundImageName(String dateStamp) {
		return getMapName() + dateStamp + FOREGROUND_IMAGE_NAME;
	}

	public String getTableReferenceName() {
		return this.tableReferenceName;
	}

	public void setTableReferenceName(String tableReferenceName) {
		this.tableReferenceName = tableReferenceName;
	}

	public String getDefaultColumn() {
		return defaultColumn;
	}

	public void setDefaultColumn(String defaultColumn) {
		this.defaultColumn = defaultColumn;
	}

	public String getColumnLocalVariable() {
		return this.columnLocalVariable;
	}

	public void setColumnLocalVariable(String columnLocalVariable) {
		this.columnLocalVariable = columnLocalVariable;
	}

	public String getVariables() {
		return variables;
	}

	public void setVariables(String variables) {
		this.variables = variables;
	}

	public String generateBackgroundImageName(String dateStamp) {
		return getMapName() + dateStamp + BACKGROUND_IMAGE_NAME;
	}

	/**
	 * Has no stamp, so the name depends on the map name alone.
	 */
	public String generateStoredOriginalImageName() {
		return this.getMapName() + ORIGINAL_IMAGE_NAME;
	}

	/**
	 * @return the sourceImageOffset
	 */
	public Dimension getSourceImageOffset() {
		return sourceImageOffset;
	}

	/**
	 * @param sourceImageOffset
	 *            the sourceImageOffset to set
	 */
	public void setSourceImageOffset(Dimension sourceImageOffset) {
		this.sourceImageOffset = sourceImageOffset;
	}

	/**
	 * Returns the first association in z-order with an equal reference name, or null when none
	 * matches.
	 */
	public ImageAssociation getAssociationByReferenceName(String referenceName) {
		ImageAssociation association = null;
		Iterator<ImageAssociation> iterator = associationsInZOrder.iterator();
		while (iterator.hasNext() && association == null) {
			association = iterator.next();
			if (!association.getReferenceName().equals(referenceName)) {
				association = null;
			}
		}
		return association;
	}

	/**
	 * @return Returns the sourceImage.
	 */
	public BufferedImage getSourceImage() {
		return sourceBufferedImage;
	}

	/**
	 * @param image
	 *            - The previewImage to set.
	 */
	public void setPreviewImage(BufferedImage image) {
		this.previewImage = image;
	}

	/**
	 * @return Returns the previewImage.
	 */
	public BufferedImage getPreviewImage() {
		return previewImage;
	}

	public boolean showOverLay() {
		return showOverlay;
	}

	/**
	 * @param showOverlay
	 *            The showOverlay to set.
	 */
	public void setShowOverlay(boolean showOverlay) {
		this.showOverlay = showOverlay;
	}

	public StatusColorPaletteMap getStatusColorPaletteMap() {
		return statusColorPaletteMap;
	}

	/**
	 * @return the imageEntity
	 */
	public ImageControl getImageEntity() {
		return this.imageControl;
	}

	/**
	 * Every element is cast to ImageAssociationWithNode before it is searched.
	 */
	public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
		Iterator iterator = iterator();
		while (iterator.hasNext()) {
			ImageAssociationWithNode association = (ImageAssociationWithNode) iterator.next();
			// The locale here comes from the view; label and hover text are read and replaced in
			// the interaction's locale.
			search(association, forWhat, caseSensitive, interaction, view.getLanguageFontRelation().getLocale());
		}
	}

	public void search(ImageAssociationWithNode association, String forWhat, boolean caseSensitive,
			SearchInteraction interaction, Locale locale) {
		// Each property is checked on its own, so one association can produce several results in a
		// single search.
		searchString(association, association.getPath(), forWhat, interaction, PATH_RESOURCE, caseSensitive, locale);
		searchString(association, association.getAction(), forWhat, interaction, LINK_ACTION_RESOURCE, caseSensitive,
				locale);
		searchString(association, association.getActionCategory(), forWhat, interaction, LINK_ACTION_CATEGORY_RESOURCE,
				caseSensitive, locale);
		searchString(association, association.getInstance(), forWhat, interaction, LINK_INSTANCE_RESOURCE, caseSensitive,
				locale);
		searchString(association, association.getFacet(), forWhat, interaction, LINK_FACET_RESOURCE, caseSensitive,
				locale);
		searchString(association, association.getVariableColorExpression(), forWhat, interaction,
				USER_DEFINED_EXPRESSION_RESOURCE, caseSensitive, locale);
		// Read through getLabelText(Locale), so an oval association matches on its path-derived
		// label, while a replacement goes to the Label part through setLabelText.
		searchString(association, association.getLabelText(interaction.getLocale()), forWhat, interaction,
				LABEL_TEXT_RESOURCE, caseSensitive, interaction.getLocale());
		searchString(association, association.getHoverText(interaction.getLocale()), forWhat, interaction, HOVER_TEXT,
				caseSensitive, interaction.getLocale());
	}

	private void searchString(ImageAssociationWithNode association, String source, String forWhat,
			SearchInteraction interaction, String propertyNameResourceKey, boolean caseSensitive, Locale locale) {
		if (SearchUtils.isMatch(source, forWhat, caseSensitive)) {
			interaction.foundAMatch(new AssociationSearchResult(this.imageControl, association, propertyNameResourceKey,
					source, locale), true);
		}
	}

	/**
	 * Keeps the value as it was at match time, and replace works from that captured value rather
	 * than the association's current one.
	 */
	private class AssociationSearchResult implements SearchResult {
		private ImageAssociationWithNode association;
		private ImageControl control;
		private String propertyNameResourceKey;
		private String value;
		private Locale locale;

		public AssociationSearchResult(Control control, ImageAssociationWithNode association,
				String propertyNameResourceKey, String value, Locale locale) {
			// Stored as an ImageControl, so the control passed in must be one.
			this.control = (ImageControl) control;
			this.association = association;
			this.propertyNameResourceKey = propertyNameResourceKey;
			this.value = value;
			this.locale = locale;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.callazo.green.builder.foundation.search.SearchResult#getControls()
		 */
		@Override
		public List getControls() {
			// Always a one-element list holding the map's image control.
			return Arrays.asList(new Control[] { control });
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.callazo.green.builder.foundation.search.SearchResult#replace(
		 * com.callazo.green.builder.foundation.view.View, java.lang.String,
		 * java.lang.String, boolean)
		 */
		@Override
		public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
			// Always reports success; the new value is routed to a property by setNewValue.
			String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
			this.setNewValue(newValue, propertyNameResourceKey, locale);
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.callazo.green.builder.foundation.search.SearchResult#displayValue
		 * (com.callazo.green.common.foundation.languages.LanguageInfo)
		 */
		@Override
		public String displayValue(LanguageInfo lookup) {
			// Example: "Color Map: <property label> = 'value'", where the label is looked up from
			// the resource key.
			return "Color Map: " + lookup.getText(propertyNameResourceKey) + " = " + "'" + value + "'";
		}

		private void setNewValue(String newValue, String propertyResourceKey, Locale locale) {
			// Picks the setter by resource key; an unknown key changes nothing, and the locale
			// applies only to label and hover text.
			if (propertyResourceKey.equals(ImageMap.PATH_RESOURCE))
				association.setPath(newValue);
			else if (propertyResourceKey.equals(ImageMap.LINK_ACTION_RESOURCE))
				association.setAction(newValue);
			else if (propertyResourceKey.equals(ImageMap.LINK_ACTION_CATEGORY_RESOURCE))
				association.setActionCategory(newValue);
			else if (propertyResourceKey.equals(ImageMap.LINK_INSTANCE_RESOURCE))
				association.setInstance(newValue);
			else if (propertyResourceKey.equals(ImageMap.LINK_FACET_RESOURCE))
				association.setFacet(newValue);
			else if (propertyResourceKey.equals(ImageMap.USER_DEFINED_EXPRESSION_RESOURCE))
				association.setVariableColorExpression(newValue);
			else if (propertyResourceKey.equals(ImageMap.LABEL_TEXT_RESOURCE))
				association.setLabelText(newValue, locale);
			else if (propertyResourceKey.equals(ImageMap.HOVER_TEXT))
				association.setHoverText(newValue, locale);
		}
	}

	public Rectangle getSourceImageRectangle() {
		// Placed at sourceImageOffset with the source image's size, so a source image must have
		// been set.
		return new Rectangle(sourceImageOffset.width, sourceImageOffset.height, sourceBufferedImage.getWidth(),
				sourceBufferedImage.getHeight());
	}

	/**
	 * Return a bounding rectangle for this image
	 * 
	 * @param includeLabels
	 *            should labels be included? true=yes, otherwise no
	 * @return a bounding rectangle for this image
	 */
	public Rectangle getSmallestRectangle(boolean includeLabels) {
		// the returned rectangle is grown from (0,0)
		SmallestRectangle smallest = new SmallestRectangle();

		// tell the rectangle about the background image
		smallest.sizeToAccomodate(0, 0);
		// Covers the source image from the origin, without sourceImageOffset.
		smallest.sizeToAccomodate(this.sourceBufferedImage.getWidth(), this.sourceBufferedImage.getHeight());

		Iterator iterator = associationsInZOrder.iterator();
		while (iterator.hasNext()) {
			// The cast requires every association to be an ImageAssociationWithNode.
			ImageAssociationWithNode association = (ImageAssociationWithNode) iterator.next();

			this.sizeToAccommodate(association, smallest, includeLabels);

		}
		return smallest.getRectangle();
	}

	private void sizeToAccommodate(ImageAssociationWithNode association, SmallestRectangle smallest,
			boolean includeLabels) {
		// Navigation region joints count only when the region is switched on.
		if (association.hasNavigationRegion()) {
			smallest.sizeToAccomodate(association.getNavigationRegionJoints());
		}

		// Mask corners count only for variable-colour associations that have a mask.
		if (association.hasVariableColor()) {
			Mask mask = association.getMask();
			if (mask != null) {
				smallest.sizeToAccomodate(mask.getXOffset(), mask.getYOffset());
				smallest.sizeToAccomodate(mask.getMaximumX(), mask.getMaximumY());
			}
		}

		// Parts other than the label always count; a label part counts fully only when
		// includeLabels is true.
		for (AssociationPart part : association.getParts()) {
			if (part.getType() == PartType.Label) {
				if (includeLabels) {
					part.sizeToAccommodateForeground(smallest);
				}

				// without labels, only the label lines are included
				else if (association.hasActualLabelLines()) {
					// Without labels, only the label line joints extend the box, and only when
					// actual label lines exist.
					smallest.sizeToAccomodate(association.getLabelLineJoints());
				}
			} else {
				part.sizeToAccommodateForeground(smallest);
			}
		}
	}
}
