/*
 * Base for image list controls: a control with its own image and conditional key plus an ordered
 * list of ConditionalImage entries, one of which may be selected. The selection index runs from
 * -1, meaning the control's own image, to the last list position. Add, remove, move and select
 * operations update the list and index and then tell each registered
 * ConditionalImagesChangeListener. The control's size is pushed into every entry whenever the size
 * or the list is set or an entry is added, and copy(ImageListControlBase) fills an instance made
 * by a subclass with duplicated entries.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.imagelist;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionUserChildren;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.ControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ImageListControlCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ImageResourceUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

@JsonFilter(value = "imageListControlFilter")
public abstract class ImageListControlBase extends ControlBase implements ImageResourceUser, ConditionalUser, ConditionUserChildren {

    /**
     * Direction for selectNextConditionalImage: Up moves toward index -1 and Down toward the end
     * of the list.
     */
    public enum SelectNextDirection { Up, Down }

    /**
     * Each callback runs after the change has already been applied to the list or the selection
     * index.
     */
    public interface ConditionalImagesChangeListener {
        void conditionalImageAdded(ImageListControlBase imageListControl, int index);
        void conditionalImageRemoved(ImageListControlBase imageListControl, int index);
        void conditionalImageMovedUp(ImageListControlBase imageListControl, int originalIndex, int newIndex);
        void conditionalImageMovedDown(ImageListControlBase imageListControl, int originalIndex, int newIndex);
        void conditionalImageSelectionChanged(ImageListControlBase imageListControl, int selectedIndex, int unselectedIndex);
    }

    private static final String TYPE = "ImageListControl";

    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;
    /**
     * Listeners are called in registration order and are not carried into the instance filled by
     * copy().
     */
    private List<ConditionalImagesChangeListener> conditionalImagesChangeListeners = new ArrayList<>();

    @JsonUnwrapped(prefix = "irk.")
    private ImageResourceKey imageResourceKey;
    @JsonUnwrapped(prefix = "sirk.")
    private ImageResourceKey sizedImageResourceKey;
    private List<ConditionalImage> conditionalImages = new ArrayList<>();
    /**
     * -1 selects the control's own image rather than an entry; valid values run from -1 to
     * conditionalImages.size() - 1.
     */
    private int selectedConditionalImageIndex = -1;

    public ImageListControlBase() {
    }

    /**
     * The given list is stored as passed, not copied, so the caller and this control share the
     * same list object.
     */
    ImageListControlBase(String controlId, Location location, ImageResourceKey imageResourceKey, Size size, List<ConditionalImage> conditionalImages) {
        super(controlId, location);
        this.imageResourceKey = imageResourceKey;
        setSize(size);
        this.conditionalImages = conditionalImages;
    }

    @Override
    @JsonIgnore
    public Collection<ConditionalUser> getConditionalUserChildren() {
        // Exposes the entries as read-only condition users; the view reflects later changes made
        // to the same list object.
        return Collections.unmodifiableList(conditionalImages);
    }

    @Override
    public Sizable.Type getSizableType() {
        return Sizable.Type.All;
    }

    @Override
    public ImageResourceKey getImageResourceKey() {
        return imageResourceKey;
    }

    @Override
    public void setImageResourceKey(ImageResourceKey imageResourceKey) {
        this.imageResourceKey = imageResourceKey;
    }

    @Override
    public ImageResourceKey getSizedImageResourceKey() {
        return sizedImageResourceKey;
    }

    @Override
    public void setSizedImageResourceKey(ImageResourceKey key) {
        // Same rule as for entries: a key whose inner key is null is stored as null.
        if (key == null || key.getKey() == null) {
            sizedImageResourceKey = null;
        } else {
            sizedImageResourceKey = key;
        }
    }

    /**
     * Returns the control itself for -1, the selected entry for a valid index, and null for an
     * index outside -1 to size - 1, which can arise after setConditionalImages installs a shorter
     * list.
     */
    public ImageResourceUser retrieveSelectedImageResourceUser() {
        if (selectedConditionalImageIndex < -1 || selectedConditionalImageIndex >= conditionalImages.size()) {
            return null;
        } else if (selectedConditionalImageIndex == -1) {
            return this;
        } else {
            return getConditionalImage(selectedConditionalImageIndex);
        }
    }

    public List<ConditionalImage> getConditionalImages() {
        return conditionalImages;
    }

    /**
     * The new list replaces the old one without resetting the selection index, and each entry is
     * given the control's current size.
     */
    public void setConditionalImages(List<ConditionalImage> conditionalImages) {
        this.conditionalImages = conditionalImages;
        setConditionalImageSizes(size);
    }

    /**
     * The entry takes the control's size, is appended and becomes the selection; listeners hear
     * the add first and then the selection change. Example: with two entries and -1 selected, the
     * new entry lands at 2 and the change is reported as (2, -1).
     */
    public void addConditionalImage(ConditionalImage conditionalImage) {
        conditionalImage.setSize(size);
        conditionalImages.add(conditionalImage);
        notifyConditionalImageAddedListeners(conditionalImages.indexOf(conditionalImage));
        int oldSelectedConditionalImageIndex = selectedConditionalImageIndex;
        selectedConditionalImageIndex = conditionalImages.indexOf(conditionalImage);
        notifyConditionalImageSelectionChangedListeners(selectedConditionalImageIndex, oldSelectedConditionalImageIndex);
    }

    /**
     * The entry must be in the list, since a missing one gives index -1 and remove(-1) throws.
     */
    public void removeConditionalImage(ConditionalImage conditionalImage) {
        int currentIndex = conditionalImages.indexOf(conditionalImage);
        conditionalImages.remove(currentIndex);
        notifyConditionalImageRemovedListeners(currentIndex);
        int conditionalImagesCount = conditionalImages.size();
        // The selection moves to the entry now at the removed position, to the new last entry if
        // the last one was removed, or to -1 if the list is empty. Example: removing index 2 of
        // three entries leaves two, so the selection becomes 1; removing index 0 selects the entry
        // that shifted into 0.
        selectedConditionalImageIndex = -1;
        if (conditionalImagesCount > 0) {
            selectedConditionalImageIndex = currentIndex;
            if (currentIndex == conditionalImagesCount) {
                selectedConditionalImageIndex = conditionalImagesCount - 1;
            }
        }
        // The removed position is reported as the unselected index, whatever was selected before.
        notifyConditionalImageSelectionChangedListeners(selectedConditionalImageIndex, currentIndex);
    }

    public boolean moveUpConditionalImage(ConditionalImage conditionalImage) {
        int currentIndex = conditionalImages.indexOf(conditionalImage);
        int upIndex = currentIndex - 1;
        // Fails for the first entry (upIndex -1) and for an entry not in the list (upIndex -2).
        if (upIndex > -1) {
            conditionalImages.remove(currentIndex);
            conditionalImages.add(upIndex, conditionalImage);
            notifyConditionalImageMovedUpListeners(currentIndex, upIndex);
            return true;
        }
        return false;
    }

    public boolean moveDownConditionalImage(ConditionalImage conditionalImage) {
        int currentIndex = conditionalImages.indexOf(conditionalImage);
        int downIndex = currentIndex + 1;
        // downIndex > 0 rules out an entry not in the list (currentIndex -1), and the size check
        // rules out the last entry. Example: with three entries, moving index 1 to 2 succeeds,
        // while moving index 2 returns false.
        if (downIndex > 0 && conditionalImages.size() > downIndex) {
            conditionalImages.remove(currentIndex);
            conditionalImages.add(downIndex, conditionalImage);
            notifyConditionalImageMovedDownListeners(currentIndex, downIndex);
            return true;
        }
        return false;
    }

    public boolean selectNextConditionalImage(SelectNextDirection direction) {
        int oldSelectedConditionalImageIndex = selectedConditionalImageIndex;
        int nextConditionalImageIndex = selectedConditionalImageIndex;
        // Up stops at -1, the control's own image, and Down stops at the last entry. Example: with
        // three entries, Down from -1 selects 0, while Down from 2 stays at 2 and returns false.
        if (direction == SelectNextDirection.Up) {
            if (selectedConditionalImageIndex > -1) {
                nextConditionalImageIndex = selectedConditionalImageIndex - 1;
            }
        } else {
            if (selectedConditionalImageIndex < conditionalImages.size() - 1) {
                nextConditionalImageIndex = selectedConditionalImageIndex + 1;
            }
        }
        // Listeners are told only when the index actually changed.
        if (nextConditionalImageIndex != selectedConditionalImageIndex) {
            selectedConditionalImageIndex = nextConditionalImageIndex;
            notifyConditionalImageSelectionChangedListeners(selectedConditionalImageIndex, oldSelectedConditionalImageIndex);
            return true;
        }
        return false;
    }

    public boolean selectConditionalImage(ConditionalImage selectConditionalImage) {
        // An entry not in the list gives index -1, which selects the control's own image and still
        // returns true.
        int selectConditionalImageIndex = conditionalImages.indexOf(selectConditionalImage);
        return setSelectedConditionalImageIndex(selectConditionalImageIndex);
    }

    public boolean setSelectedConditionalImageIndex(int selectConditionalImageIndex) {
        // Accepts -1 through size - 1 and notifies even when the index is unchanged; any other
        // value leaves the selection as it was and returns false.
        if (selectConditionalImageIndex > -2 && selectConditionalImageIndex < conditionalImages.size()) {
            int oldSelectedConditionalImageIndex = selectedConditionalImageIndex;
            selectedConditionalImageIndex = selectConditionalImageIndex;
            notifyConditionalImageSelectionChangedListeners(selectedConditionalImageIndex, oldSelectedConditionalImageIndex);
            return true;
        }
        return false;
    }

    public ConditionalImage getConditionalImage(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        if (index > -1 && index < conditionalImages.size()) {
            return conditionalImages.get(index);
        }
        return null;
    }

    @JsonIgnore
    public ConditionalImage getSelectedConditionalImage() {
        // Returns null while the control's own image (-1) is selected.
        if (selectedConditionalImageIndex > -1) {
            return conditionalImages.get(selectedConditionalImageIndex);
        }
        return null;
    }

    public int getSelectedConditionalImageIndex() {
        return selectedConditionalImageIndex;
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.image-list";
    }

    @Override
    public ImageIcon iconForPalette() {
        return VbImage.IMAGE_LIST_CONTROL_TOUCHVIEW.getBorderedIcon(TouchViewControl.DEFAULT_IMAGE_PADDING);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Fills a fresh instance made by a subclass: the id is cleared and the image key is rebuilt
     * from its key and type, so imageResourceKey must not be null. Each entry is duplicated by
     * ConditionalImage.copy, and because the size is set first, setConditionalImages also applies
     * it to the copied entries.
     */
    public TouchViewControl copy(ImageListControlBase copy) {
        copy.setId("");
        copy.setLocation(location);
        copy.setImageResourceKey(new ImageResourceKey(imageResourceKey.getKey(), imageResourceKey.getImageType()));
        copy.setSize(getSize());
        copy.setConditionalImages(copyConditionalImages());
        copy.setConditionalKey(conditionalKey);
        return copy;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        // Combines copiers for the control's own image, for its entry list and for its conditional
        // key into one.
        return new CompoundResourceCopier(new ImageResourceUserCopier(this), new ImageListControlCopier(this), new ConditionalUserCopier(this));
    }

    private List<ConditionalImage> copyConditionalImages() {
        List<ConditionalImage> copiedConditionalImages = new ArrayList<>();
        for (ConditionalImage conditionalImage: conditionalImages) {
            copiedConditionalImages.add(conditionalImage.copy());
        }
        return copiedConditionalImages;
    }

    public void addConditionalImagesChangeListener(ConditionalImagesChangeListener listener) {
        conditionalImagesChangeListeners.add(listener);
    }

    public void removeConditionalImagesChangeListener(ConditionalImagesChangeListener listener) {
        conditionalImagesChangeListeners.remove(listener);
    }

    /**
     * Each notify method iterates the live listener list, so a callback that adds or removes a
     * listener makes the ArrayList iterator throw.
     */
    private void notifyConditionalImageAddedListeners(int currentIndex) {
        for (ConditionalImagesChangeListener conditionalImagesChangeListener: conditionalImagesChangeListeners) {
            conditionalImagesChangeListener.conditionalImageAdded(this, currentIndex);
        }
    }

    private void notifyConditionalImageRemovedListeners(int originalIndex) {
        for (ConditionalImagesChangeListener conditionalImagesChangeListener: conditionalImagesChangeListeners) {
            conditionalImagesChangeListener.conditionalImageRemoved(this, originalIndex);
        }
    }

    private void notifyConditionalImageMovedUpListeners(int originalIndex, int newIndex) {
        for (ConditionalImagesChangeListener conditionalImagesChangeListener: conditionalImagesChangeListeners) {
            conditionalImagesChangeListener.conditionalImageMovedUp(this, originalIndex, newIndex);
        }
    }

    private void notifyConditionalImageMovedDownListeners(int originalIndex, int newIndex) {
        for (ConditionalImagesChangeListener conditionalImagesChangeListener: conditionalImagesChangeListeners) {
            conditionalImagesChangeListener.conditionalImageMovedDown(this, originalIndex, newIndex);
        }
    }

    private void notifyConditionalImageSelectionChangedListeners(int selectedIndex, int unselectedIndex) {
        for (ConditionalImagesChangeListener conditionalImagesChangeListener: conditionalImagesChangeListeners) {
            conditionalImagesChangeListener.conditionalImageSelectionChanged(this, selectedIndex, unselectedIndex);
        }
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {
        // A none condition is stored as null here as well, so fetchUsingConditional reports false
        // for it.
        if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
            this.conditionalKey = null;
        } else {
            this.conditionalKey = conditionalKey;
        }
    }

    @Override
    public ConditionalKey getConditionalKey() {
        return conditionalKey;
    }

    @Override
    public boolean fetchUsingConditional() {
        return conditionalKey != null;
    }

    @Override
    public void setSize(Size size) {
        // Keeps every entry's size equal to the control's, so after this call no entry holds a
        // size of its own.
        super.setSize(size);
        setConditionalImageSizes(size);
    }

    private void setConditionalImageSizes(Size size) {
        for (ConditionalImage conditionalImage: conditionalImages) {
            conditionalImage.setSize(size);
        }
    }
}
