/*
 * Keeps an ordered list of header aspects: system buttons, aspects that hold a control, and links
 * to custom header buttons. It records which aspects are in use, lays them out in a band above the
 * screen origin (y from minus the header height up to 0), paints them, and finds which screen link
 * a click hits. updateLocations places used left buttons from the left edge and used right buttons
 * from the right edge, then centres the used orderable controls in the space left between them.
 * paint and the bounds checks read touchViewAttributes, so initTouchViewAttributes must run first.
 * Registered listeners hear about moves, selection changes and use changes.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.serialization.custom.TouchViewControlDeserializer;
import com.callazo.viewbuilder.touchview.foundation.view.BoundsChecker;
import com.callazo.viewbuilder.touchview.foundation.view.CustomHeaderButtonLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.control.CustomHeaderButtonControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.DateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.LabelControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TimeControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactoryBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.BaseLineUserUtility;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TiledImagePainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@JsonPropertyOrder({"aspects", "screenTitleControl", "dateControl", "timeControl"})
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class Header implements BoundsChecker {
    // Repeats the header background image sideways across the screen width during paint.
    private TiledImagePainter tile = new TiledImagePainter();
    // Gap in pixels added after each centred control, and once after the last left-side button,
    // before centring.
    private static final int fixedSpacerWidth = 5;
    // Position in aspects of the selected orderable aspect; -1 means nothing is selected, and
    // fetchSelectedAspectType then returns null.
    private int selectedAspectIndex = -1;
    // Set only through initTouchViewAttributes; supplies the screen size, header size and header
    // image used by layout, painting and the bounds checks.
    private TouchViewAttributes touchViewAttributes;

    // non-serialized variable, assigned at runtime
    private TouchViewResourceSize resourceSize = TouchViewResourceSize.Original;

    // List order sets the left-to-right order of buttons on each side and the order of the centred
    // controls; moveAspectUp and moveAspectDown change it in place.
    private List<Aspect> aspects = new ArrayList<>();

    // The accrued width is used for center justifying the items in the center of the usable header space
    private int headerAccruedWidth = 0;

    // Fills the default aspects but leaves touchViewAttributes null, so initTouchViewAttributes
    // must be called before any layout, paint or bounds check.
    @Deprecated
    public Header() {
        setAspects();
    }

    public Header(TouchView touchView, TouchViewControlFactory touchViewControlFactory, LanguageValueKey screenNameKey) {
        // The attributes are stored before init so its updateLocations call can read the header
        // and screen sizes; the touch view serves as its own attribute source here.
        initTouchViewAttributes(touchView);
        setAspects();
        init(touchView, touchViewControlFactory, screenNameKey);
    }

    // Turns the screen title on, creating its control through the factory, and turns the
    // connection aspect off. Each call notifies listeners. It then lays everything out against the
    // given screen name key.
    void init(TouchView touchView, TouchViewControlFactory touchViewControlFactory, LanguageValueKey screenNameKey) {
        // default aspects
        useAspect(Aspect.Type.ScreenTitle, true, touchView, touchViewControlFactory);
        useAspect(Aspect.Type.Connection, false, touchView, touchViewControlFactory);
        updateLocations(touchView, screenNameKey);
    }

    public void filterAspects(List<Aspect.Type> supportedTypes) {
        // Keeps only aspects whose type is in supportedTypes and drops the rest with their state;
        // a null list throws when the first aspect is checked.
        aspects.removeIf(a -> !supportedTypes.contains(a.getType()));
    }

    // Replaces the whole list with freshly built defaults from Aspect.valuesList, so any used
    // flags, names, controls and order set earlier are lost.
    public void setAspects() {
        List<Aspect> settingAspects = Aspect.valuesList(new HeaderAspectFactory(), this);
        setAspectList(settingAspects);
    }

    public void setAspectList(List<Aspect> aspects) {
        this.aspects = aspects;
    }

    // Merges incoming aspects into the current list rather than replacing it. For each incoming
    // type already present, the used flag and name are copied onto the existing aspect. Any
    // incoming aspect that Aspect.equals does not match against the current list is then inserted.
    public void setAspects(List<Aspect> settingAspects) {
        // mirror settingAspects values onto the existing (default) aspects
        for (Aspect aspect : settingAspects) {
            Aspect updatedAspect = fetchAspect(aspect.getType());
            if (updatedAspect != null) {
                updatedAspect.setUsed(aspect.isUsed());
                updatedAspect.setName(aspect.getName());
            }
        }

        // add any incoming aspects that are not accounted for
        List<Aspect> setDifferenceAspects = new ArrayList<>(settingAspects);
        setDifferenceAspects.removeAll(aspects);
        for (Aspect newUnaccountedForAspect : setDifferenceAspects) {
            // Inserts at the type's ordinal, clamped to the list end: an aspect of ordinal 7 going
            // into a list of 4 lands at index 4 (appended); ordinal 2 lands at index 2.
            int preserveThisPosition = Math.min(newUnaccountedForAspect.getType().ordinal(), aspects.size());
            aspects.add(preserveThisPosition, newUnaccountedForAspect);
        }
    }

    // Returns the live list itself, so a caller's changes alter this header's layout and order
    // directly.
    public List<Aspect> getAspects() {
        return aspects;
    }

    // Takes the resource size from the attributes' type and reloads the system button images for
    // it. Without this step, buttons would keep images sized for the previous resource size.
    public void initTouchViewAttributes(TouchViewAttributes touchViewAttributes) {
        this.touchViewAttributes = touchViewAttributes;
        resourceSize = touchViewAttributes.getType().getTouchViewResourceSize();
        resetAspectImageResources();
    }

    // Gathers the alarm, back and home buttons from the current aspects, then sets each button's
    // image from the resource map for the current resource size, looked up by the button's own
    // image resource key.
    private void resetAspectImageResources() {
        List<HeaderSystemButton> imageResourceUsingButtons = new ArrayList<>();

        for(Aspect aspect : aspects) {
            // only the alarm, back and home system buttons use image resources
            if (aspect instanceof HeaderSystemButtonAspect) {
                if (aspect.getType() == Aspect.Type.AlarmButton || aspect.getType() == Aspect.Type.BackButton || aspect.getType() == Aspect.Type.HomeButton) {
                    imageResourceUsingButtons.add(((HeaderSystemButtonAspect) aspect).getHeaderSystemButton());
                }
            }
        }

        // reset the previews, which require the correct resource image
        InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize.getImageResourceMap(getResourceSize());
        imageResourceUsingButtons.stream().forEach((hsb) -> {
            hsb.setImage(internalImageResourceMap.getImageResource(hsb.getImageResourceKey()).getImage());
        });
    }

    // Header Controls for External Reference ******************************************************************************

    public LabelControl getScreenTitleControl() {
        // Returns null when the ScreenTitle aspect is absent or unused; otherwise the casts expect
        // that aspect to hold an adapter wrapping a LabelControl.
        Aspect screenTitleAspect = fetchAspect(Aspect.Type.ScreenTitle);
        if (screenTitleAspect != null && screenTitleAspect.isUsed()) {
            return (LabelControl) ((TouchViewControlAspect) screenTitleAspect).getControlAdapter().getTouchViewControl();
        }
        return null;
    }

    @JsonIgnore
    public TouchViewControlAdapter getScreenTitleControlAdapter() {
        // Unlike getScreenTitleControl, this returns the adapter even when the aspect is unused,
        // which may be null after stopUsingAspect. It is left out of JSON.
        Aspect screenTitleAspect = fetchAspect(Aspect.Type.ScreenTitle);
        if (screenTitleAspect != null) {
            return ((TouchViewControlAspect) screenTitleAspect).getControlAdapter();
        }
        return null;
    }

    @JsonDeserialize(using = TouchViewControlDeserializer.class)
    public void setScreenTitleControl(TouchViewControlAdapter screenTitleControl) {
        // The custom deserializer builds the adapter; if the header has no ScreenTitle aspect, the
        // value is dropped.
        Aspect screenTitleAspect = fetchAspect(Aspect.Type.ScreenTitle);
        if (screenTitleAspect != null) {
            ((TouchViewControlAspect) screenTitleAspect).setControlAdapter(screenTitleControl);
        }
    }

    public DateControlBase getDateControl() {
        // Null unless the Date aspect exists and is used; the control is read through the aspect's
        // getControl rather than through the adapter.
        Aspect dateAspect = fetchAspect(Aspect.Type.Date);
        if (dateAspect != null && dateAspect.isUsed()) {
            return (DateControlBase) ((TouchViewControlAspect) dateAspect).getControl();
        }
        return null;
    }

    @JsonDeserialize(using = TouchViewControlDeserializer.class)
    public void setDateControl(TouchViewControlAdapter dateControl) {
        // Silently ignored when there is no Date aspect.
        Aspect dateAspect = fetchAspect(Aspect.Type.Date);
        if (dateAspect != null) {
            ((TouchViewControlAspect) dateAspect).setControlAdapter(dateControl);
        }
    }

    public TimeControlBase getTimeControl() {
        // Null unless the Time aspect exists and is used; the cast expects a TimeControlBase
        // inside the adapter.
        Aspect timeAspect = fetchAspect(Aspect.Type.Time);
        if (timeAspect != null && timeAspect.isUsed()) {
            return (TimeControlBase) ((TouchViewControlAspect) timeAspect).getControlAdapter().getTouchViewControl();
        }
        return null;
    }

    @JsonDeserialize(using = TouchViewControlDeserializer.class)
    public void setTimeControl(TouchViewControlAdapter timeControl) {
        // Silently ignored when there is no Time aspect.
        Aspect timeAspect = fetchAspect(Aspect.Type.Time);
        if (timeAspect != null) {
            ((TouchViewControlAspect) timeAspect).setControlAdapter(timeControl);
        }
    }

    public List<Aspect.Type> fetchSupportedAspects() {
        // Types in current list order, whether or not each aspect is used.
        return aspects.stream().map(Aspect::getType).collect(Collectors.toList());
    }

    public List<TouchViewControlAdapter> fetchSelectableControls() {
        // Only control aspects that are language value users; their adapters are returned in list
        // order, and may be null for aspects that are not in use.
        List<TouchViewControlAspect> touchViewControlAspects = fetchTouchViewControlAspects();
        return touchViewControlAspects.stream().filter(TouchViewControlAspect::isLanguageValueUserAspect).map(TouchViewControlAspect::getControlAdapter).collect(Collectors.toList());
    }

    public List<TouchViewControlAspect> fetchTouchViewControlAspects() {
        // Narrows the list to aspects that carry a control adapter, keeping list order.
        return aspects.stream().filter((aspect) -> aspect instanceof TouchViewControlAspect).map((aspect) -> (TouchViewControlAspect)aspect).collect(Collectors.toList());
    }

    public List<HeaderSystemButtonAspect> fetchSystemButtonAspects() {
        // Narrows the list to the system button aspects, keeping list order; paint, layout and hit
        // testing all start from this.
        return aspects.stream().filter((aspect) -> aspect instanceof HeaderSystemButtonAspect).map((aspect) -> (HeaderSystemButtonAspect)aspect).collect(Collectors.toList());
    }

    public List<LanguageValueUser> fetchLanguageValueUsers() {
        List<TouchViewControlAspect> touchViewControlAspects = fetchTouchViewControlAspects();
        // Casts each matching aspect's control to LanguageValueUser; this relies on the aspect's
        // own check agreeing with the control's real type.
        return touchViewControlAspects.stream().filter(TouchViewControlAspect::isLanguageValueUserAspect).map((aspect) -> (LanguageValueUser)aspect.getControl()).collect(Collectors.toList());
    }

    public List<StyleUser> fetchStyleUsers() {
        List<TouchViewControlAspect> touchViewControlAspects = fetchTouchViewControlAspects();
        // Same pattern as fetchLanguageValueUsers, for controls that carry a style.
        return touchViewControlAspects.stream().filter(TouchViewControlAspect::isStyleUserAspect).map((aspect) -> (StyleUser)aspect.getControl()).collect(Collectors.toList());
    }

    private List<Aspect> fetchOrderableAspects() {
        // The orderable aspects are the ones updateLocations centres between the left and right
        // buttons.
        return aspects.stream().filter(Aspect::isOrderable).collect(Collectors.toList());
    }

    // Narrows the list to the custom header button link aspects, keeping list order.
    private List<CustomHeaderButtonLinkAspect> fetchCustomHeaderButtonLinkAspects() {
        return aspects.stream().filter((aspect) -> aspect instanceof CustomHeaderButtonLinkAspect).map((aspect) -> (CustomHeaderButtonLinkAspect)aspect).collect(Collectors.toList());
    }

    public boolean isUsed(Aspect.Type usedAspectType) {
        // Looks only at the first aspect of the given type; returns false when the type is absent.
        boolean returnValue = false;
        for(Aspect aspect : aspects) {
            if (aspect.getType().equals(usedAspectType)) {
                returnValue = aspect.isUsed();
                break;
            }
        }
        return returnValue;
    }

    public TouchViewControlAdapter fetchRelatedControl(Aspect.Type aspectType) {
        // With no touch view, custom header button links resolve to null; only aspects that hold
        // their own control yield an adapter.
        return fetchRelatedControl(null, aspectType);
    }

    // Aspects holding a control return their own adapter. Custom header button links look up their
    // control in the given view, which must then be a CustomTouchView or the cast fails. Any other
    // aspect kind, or an absent type, gives null.
    public TouchViewControlAdapter fetchRelatedControl(TouchView touchView, Aspect.Type aspectType) {
        TouchViewControlAdapter returnTouchViewControlAdapter = null;
        Aspect aspect = fetchAspect(aspectType);
        if (aspect instanceof TouchViewControlAspect) {
            returnTouchViewControlAdapter = ((TouchViewControlAspect) aspect).getControlAdapter();
        } else if (aspect instanceof CustomHeaderButtonLinkAspect && touchView != null) {
            returnTouchViewControlAdapter = ((CustomHeaderButtonLinkAspect) aspect).getLinkedControl((CustomTouchView) touchView);
        }
        return returnTouchViewControlAdapter;
    }

    // Shallow copy: the target gets a new list holding the same Aspect objects, so a later change
    // to an aspect's state shows in both headers. The three control setters then run only for
    // controls that are in use here.
    public void copy(Header copy) {
        copy.aspects = new ArrayList<>(this.aspects);
        if (getScreenTitleControl() != null) copy.setScreenTitleControl(fetchRelatedControl(Aspect.Type.ScreenTitle));
        if (getDateControl() != null) copy.setDateControl(fetchRelatedControl(Aspect.Type.Date));
        if (getTimeControl() != null) copy.setTimeControl(fetchRelatedControl(Aspect.Type.Time));
    }

    // Returns true only when an aspect of that type exists and is orderable; otherwise the
    // selection is left unchanged.
    public boolean selectAspect(Aspect.Type aspectType) {
        boolean aspectFound = false;
        Aspect aspect = fetchAspect(aspectType);
        if (aspect != null) {
            aspectFound = setSelectedOrderableAspectIndex(aspect);
        }
        return aspectFound;
    }

    // Stores the aspect's list position and passes both the new and the previous index to
    // listeners; the previous index is -1 when nothing was selected.
    private boolean setSelectedOrderableAspectIndex(Aspect aspect) {
        boolean setSuccessful = false;
        if (aspect.isOrderable()) {
            int oldSelectedAspectIndex = selectedAspectIndex;
            selectedAspectIndex = aspects.indexOf(aspect);
            setSuccessful = true;
            notifyAspectSelectionChangedListeners(aspect.getType(), selectedAspectIndex, oldSelectedAspectIndex);
        }
        return setSuccessful;
    }

    // Swaps the aspect with its upper neighbour only if that neighbour is also orderable, so a
    // non-orderable aspect acts as a wall. Example: the aspect at 3 moves to 2, and listeners get
    // (type, 3, 2).
    public boolean moveAspectUp(Aspect.Type aspectType) {
        boolean orderChanged = false;
        Aspect aspect = fetchAspect(aspectType);
        // A missing type passes this guard, but indexOf(null) gives -1 and upIndex becomes -2, so
        // nothing moves and false is returned.
        if (aspect != null && !aspect.isOrderable()) {
            return orderChanged;
        }
        int currentIndex = aspects.indexOf(aspect);
        int upIndex = currentIndex - 1;
        if (upIndex > -1 && aspects.get(upIndex).isOrderable()) {
            Aspect movingAspect = aspects.remove(currentIndex);
            aspects.add(upIndex, movingAspect);
            notifyAspectMovedUpListeners(movingAspect.getType(), currentIndex, upIndex);
            orderChanged = true;
        }
        return orderChanged;
    }

    // Mirror of moveAspectUp. The aspect moves one step down only if it is present, is not last,
    // and the aspect below is orderable.
    public boolean moveAspectDown(Aspect.Type aspectType) {
        boolean orderChanged = false;
        Aspect aspect = fetchAspect(aspectType);
        if (aspect != null && !aspect.isOrderable()) {
            return orderChanged;
        }
        int currentIndex = aspects.indexOf(aspect);
        int downIndex = currentIndex + 1;
        // Example: with 5 aspects, one at index 4 has downIndex 5, which is not below the size, so
        // it stays; one at 2 moves to 3, and listeners get (type, 2, 3).
        if (currentIndex > -1 && aspects.size() > downIndex && aspects.get(downIndex).isOrderable()) {
            Aspect movingAspect = aspects.remove(currentIndex);
            aspects.add(downIndex, movingAspect);
            notifyAspectMovedDownListeners(movingAspect.getType(), currentIndex, downIndex);
            orderChanged = true;
        }
        return orderChanged;
    }

    // Acts on the first aspect of the type and reports its list position to listeners, even when
    // its used state did not actually change. An unknown type does nothing and notifies no one.
    public void useAspect(Aspect.Type aspectType, boolean use, TouchView touchView, TouchViewControlFactory touchViewControlFactory) {
        int index = 0;
        for (Aspect aspect : aspects) {
            if (aspect.getType() == aspectType) {
                if (use) {
                    startUsingAspect(aspect, touchView, touchViewControlFactory);
                } else {
                    stopUsingAspect(aspect);
                }

                notifyAspectUsedStateChangedListeners(aspect.getType(), index);
                break;
            }

            index++;
        }
    }

    // Custom buttons take their control from the view's custom header button librarian and wrap it
    // with the factory's adapter factory; this needs a CustomTouchView and a
    // TouchViewControlFactoryBase. Other control aspects get the factory's applied header control
    // for their type. Aspects without a control are only flagged as used.
    void startUsingAspect(Aspect aspect, TouchView touchView, TouchViewControlFactory touchViewControlFactory) {
        if (aspect instanceof TouchViewControlAspect) {
            if (aspect.isCustomButton()) {
                CustomHeaderButtonLibrarian customHeaderButtonLibrarian = ((CustomTouchView) touchView).getCustomHeaderButtonLibrarian();
                TouchViewControl control = customHeaderButtonLibrarian.getControl(aspect.getType());
                TouchViewControlAdapter adapter = ((TouchViewControlFactoryBase)touchViewControlFactory).getControlAdapterFactory().createControlAdapter(control);
                ((TouchViewControlAspect) aspect).setControlAdapter(adapter);
            } else {
                TouchViewControlAdapter touchViewControlAdapter = (TouchViewControlAdapter) touchViewControlFactory.getAppliedHeaderControlInstance(aspect.getType(), touchView);
                ((TouchViewControlAspect) aspect).setControlAdapter(touchViewControlAdapter);
            }
        }
        aspect.setUsed(true);
    }

    // Returns false when the type is absent or already unused. Unlike useAspect, listeners are not
    // notified.
    public boolean stopUsingAspectType(Aspect.Type type) {
        boolean success = false;
        Aspect aspect = fetchAspect(type);
        if (aspect != null && aspect.isUsed()) {
            stopUsingAspect(aspect);
            success = true;
        }
        return success;
    }

    // Drops the control adapter, so later getters for this aspect return null, and marks the
    // aspect unused.
    void stopUsingAspect(Aspect aspect) {
        if (aspect instanceof TouchViewControlAspect) {
            ((TouchViewControlAspect) aspect).setControlAdapter(null);
        }
        aspect.setUsed(false);
    }

    public Aspect.Type fetchSelectedAspectType() {
        Aspect.Type returnType = null;
        if (selectedAspectIndex > -1) {
            // Reads the aspect now at the stored position; a move after selection changes which
            // aspect that position holds.
            returnType = aspects.get(selectedAspectIndex).getType();
        }
        return returnType;
    }

    // Linear search that returns the first aspect of the type, or null when none exists.
    private Aspect fetchAspect(Aspect.Type aspectType) {
        Aspect returnAspect = null;
        for (Aspect aspect : aspects) {
            if (aspect.getType().equals(aspectType)) {
                returnAspect = aspect;
                break;
            }
        }
        return returnAspect;
    }

    public void paint(Graphics2D g2d, TouchView touchView, CustomScreen screen) {
        BufferedImage headerImage = touchView.findHeaderThemeImage("header_background", touchViewAttributes.getHeaderImage());
        // The header is drawn above the screen origin, so painting starts at minus the background
        // image height.
        int yOffset = -headerImage.getHeight();

        // update the locations of the various header elements before painting them
        updateLocations(touchView, screen.getLanguageValueKey());

        int screenWidth = touchViewAttributes.getScreenSize().getWidth();
        tile.paintHorizontalTile(g2d, new Rectangle(0, yOffset, screenWidth, headerImage.getHeight()), headerImage);

        // Paint Header Buttons
        List<HeaderSystemButtonAspect> headerSystemButtonAspects = fetchSystemButtonAspects();
        for (HeaderSystemButtonAspect headerSystemButtonAspect : headerSystemButtonAspects) {
            HeaderSystemButton headerSystemButton = headerSystemButtonAspect.getHeaderSystemButton();
            if (headerSystemButtonAspect.isUsed()) {
                Point location = headerSystemButton.getLocation();
                BufferedImage image = headerSystemButton.getImage();
                // The theme image name comes from the type name in lower case; for example, type
                // BackButton looks for "header_backbutton.svg".
                String themeImageName = "header_" + headerSystemButton.getAspectType().name().toLowerCase() + ".svg";
                BufferedImage systemButtonImage = touchView.findThemeImage(themeImageName, image);
                g2d.drawImage(systemButtonImage, location.x, location.y, null);
            }
        }

        // Paint Center Control(s)
        List<TouchViewControlAdapter> controlsToPaint = new ArrayList<>();
        List<TouchViewControlAspect> controlAspects = fetchTouchViewControlAspects();
        for (Aspect aspect : controlAspects) {
            if (aspect.isUsed()) {
                // Called without a view because control aspects hold their own adapter; custom
                // link aspects are painted separately below.
                TouchViewControlAdapter aspectsRelatedControl = fetchRelatedControl(aspect.getType());
                controlsToPaint.add(aspectsRelatedControl);
            }
        }

        if (!controlsToPaint.isEmpty()) {
            for (TouchViewControlAdapter touchViewControlAdapter : controlsToPaint) {
                Point location = touchViewControlAdapter.getLocation();
                g2d.drawImage(touchViewControlAdapter.getPreview(), location.x, location.y, null);
            }
        }

        // Paint Custom Header Buttons from aspects located in the screen/header possessing them
        List<CustomHeaderButtonLinkAspect> customHeaderButtonLinkAspects = fetchCustomHeaderButtonLinkAspects();
        for (CustomHeaderButtonLinkAspect aspect : customHeaderButtonLinkAspects) {
            if (aspect.isUsed()) {
                TouchViewControlAdapter touchViewControlAdapter = aspect.getLinkedControl((CustomTouchView) touchView);
                // Draws at the location updateLocations stored on the link aspect, not at the
                // linked control's own location.
                g2d.drawImage(touchViewControlAdapter.getPreview(), aspect.getLocation().getLeft(), aspect.getLocation().getTop(), null);
            }
        }
    }

    private List<Aspect> getLeftSystemButtonAspects() {
        return getSystemButtonAspectsAtLocation(Aspect.Type.Location.Left);
    }

    private List<Aspect> getRightSystemButtonAspects() {
        return getSystemButtonAspectsAtLocation(Aspect.Type.Location.Right);
    }

    // Keeps system buttons whose type is assigned to the given side, in list order.
    private List<Aspect> getSystemButtonAspectsAtLocation(Aspect.Type.Location leftOrRight) {
        List<HeaderSystemButtonAspect> headerSystemButtonAspects = fetchSystemButtonAspects();
        return headerSystemButtonAspects.stream().filter((aspect) -> aspect.getType().getLocation() == leftOrRight).collect(Collectors.toList());
    }

    // Collects the buttons of used aspects only; the cast expects every aspect passed in to be a
    // system button aspect.
    private List<HeaderSystemButton> getUsedSystemButtons(List<Aspect> fromAspects) {
        List<HeaderSystemButton> buttons = new ArrayList<>();
        for (Aspect aspect : fromAspects) {
            if (aspect.isUsed()) {
                buttons.add(((HeaderSystemButtonAspect) aspect).getHeaderSystemButton());
            }
        }
        return buttons;
    }

    private List<Aspect> getLeftCustomSystemButtonAspects() {
        return getCustomSystemButtonAspectsAtLocation(Aspect.Type.Location.Left);
    }

    private List<Aspect> getRightCustomSystemButtonAspects() {
        return getCustomSystemButtonAspectsAtLocation(Aspect.Type.Location.Right);
    }

    // Returns the custom link aspects on one side in reverse list order; updateLocations reverses
    // the filtered result again, so placement follows list order.
    private List<Aspect> getCustomSystemButtonAspectsAtLocation(Aspect.Type.Location leftOrRight) {
        List<Aspect> aspects = new ArrayList<>();
        List<CustomHeaderButtonLinkAspect> headerControlAspects = fetchCustomHeaderButtonLinkAspects();
        Collections.reverse(headerControlAspects);
        for (CustomHeaderButtonLinkAspect customHeaderButtonLinkAspect : headerControlAspects) {
            if (customHeaderButtonLinkAspect.getType().getLocation() == leftOrRight) {
                aspects.add(customHeaderButtonLinkAspect);
            }
        }
        return aspects;
    }

    // Keeps only the used aspects, preserving the order they came in.
    private List<Aspect> getUsedCustomSystemButtonAspects(List<Aspect> fromAspects) {
        List<Aspect> aspects = new ArrayList<>();
        for(Aspect aspect : fromAspects) {
            if (aspect.isUsed()) {
                aspects.add(aspect);
            }
        }
        return aspects;
    }

    // The two overloads differ only in where the button height comes from; both centre vertically
    // in the header band.
    private Point calculateButtonPoint(HeaderSystemButton button, int offset) {
        return calculateButtonPointCommon(button.getSize().height, offset);
    }

    private Point calculateButtonPoint(TouchViewControl button, int offset) {
        return calculateButtonPointCommon(button.getSize().getHeight(), offset);
    }

    // Centres a button vertically inside the band from minus header height to 0. Example: header
    // 60 and button 40 give y = (-60 - 40) / 2 = -50, so the button spans -50 to -10.
    private Point calculateButtonPointCommon(int buttonHeight, int offset) {
        int headerHeight = touchViewAttributes.getHeaderSize().dimension().height;
        int y = (-headerHeight - buttonHeight) / 2;
        return new Point(offset, y);
    }

    // Places every used element. Left system buttons, then left custom buttons, run rightwards
    // from x=0. Right system buttons, then right custom buttons, run leftwards from the view
    // width, so the first in list order sits at the far right. Custom buttons are rendered first
    // so their size is known. Used orderable controls are then centred in the gap left between the
    // two sides.
    public void updateLocations(TouchView touchView, LanguageValueKey screenNameKey) {
        int offsetFromLeft = 0;     int offsetFromRight;
        int headerHeight = touchViewAttributes.getHeaderSize().dimension().height;

        // Left System buttons
        List<HeaderSystemButton> systemButtons = getUsedSystemButtons(getLeftSystemButtonAspects());
        for (HeaderSystemButton button : systemButtons) {
            button.setLocation(calculateButtonPoint(button, offsetFromLeft));
            offsetFromLeft +=  button.getSize().getWidth();
        }

        // Left Custom System Buttons
        List<Aspect> usedLeftCustomSystemButtons = getUsedCustomSystemButtonAspects(getLeftCustomSystemButtonAspects());
        Collections.reverse(usedLeftCustomSystemButtons);
        for (Aspect aspect : usedLeftCustomSystemButtons) {
            TouchViewControlAdapter controlAdapter = fetchRelatedControl(touchView, aspect.getType());
            controlAdapter.renderPreview(touchView);
            TouchViewControl touchViewControl = controlAdapter.getTouchViewControl();
            aspect.setLocation(new Location(calculateButtonPoint(touchViewControl, offsetFromLeft)));
            offsetFromLeft += touchViewControl.getSize().getWidth();
        }

        // Right System buttons
        systemButtons = getUsedSystemButtons(getRightSystemButtonAspects());
        offsetFromRight = touchView.getSize().getWidth();
        for (HeaderSystemButton button : systemButtons) {
            offsetFromRight -= button.getSize().width;
            button.setLocation(calculateButtonPoint(button, offsetFromRight));
        }

        // Right Custom System Buttons
        List<Aspect> usedRightCustomSystemButtons = getUsedCustomSystemButtonAspects(getRightCustomSystemButtonAspects());
        Collections.reverse(usedRightCustomSystemButtons);
        for (Aspect aspect : usedRightCustomSystemButtons) {
            TouchViewControlAdapter controlAdapter = fetchRelatedControl(touchView, aspect.getType());
            controlAdapter.renderPreview(touchView);
            TouchViewControl touchViewControl = controlAdapter.getTouchViewControl();
            offsetFromRight -= touchViewControl.getSize().getWidth();
            aspect.setLocation(new Location(calculateButtonPoint(touchViewControl, offsetFromRight)));
        }

        // Centered Controls
        int totalWidth = 0, largestHeight = 0;
        TouchViewControlAdapter largestHeightControl = null;
        List<TouchViewControlAdapter> controlsToBaseLine = new ArrayList<>();

        // Set the screen title to have the screen name default key
        if(isUsed(Aspect.Type.ScreenTitle)) {
            LabelControl labelControl = getScreenTitleControl();
            labelControl.setLanguageValueKey(new LanguageValueKey(screenNameKey.getKey()));
        }
        List<Aspect> orderableAspects = fetchOrderableAspects();
        for (Aspect aspect : orderableAspects) {
            if (aspect.isUsed()) {
                TouchViewControlAdapter aspectsRelatedControl = fetchRelatedControl(aspect.getType());
                aspectsRelatedControl.renderPreview(touchView);
                // Each control adds its own width plus one spacer; rendering the preview first
                // makes the width and height current.
                totalWidth += aspectsRelatedControl.getWidth() + fixedSpacerWidth;
                if (aspectsRelatedControl.getHeight() > largestHeight) {
                    largestHeight = aspectsRelatedControl.getHeight();
                    largestHeightControl = aspectsRelatedControl;
                }
                controlsToBaseLine.add(aspectsRelatedControl);
            }
        }

        offsetFromLeft += fixedSpacerWidth;
        // Example: left edge 100 plus spacer = 105, right edge 400, controls 120 and 80 wide, so
        // total = 125 + 85 = 210. Then (400 - 105 - 210) / 2 = 42, so x starts at 147 and the
        // second control goes at 272. A negative gap is clamped to 0, and the controls may then
        // run past the right buttons.
        int centeredItemsX = (offsetFromRight - offsetFromLeft - totalWidth) / 2;
        centeredItemsX = (centeredItemsX < 0) ? 0 : centeredItemsX;
        int x = offsetFromLeft + centeredItemsX;
        // Centres the tallest control vertically, then shifts it into the band above the origin:
        // header 60 and tallest 30 give y = 15, stored as -45.
        int y = (headerHeight - largestHeight) / 2;
        for (TouchViewControlAdapter touchViewControlAdapter : controlsToBaseLine) {
            touchViewControlAdapter.setLocation(x, y - headerHeight);
            x += touchViewControlAdapter.getWidth() + fixedSpacerWidth;
        }
        // Baseline alignment needs a reference control, so it is skipped when nothing is centred.
        // The right edge of the centring space is then kept for getRelativeCenteringAreaBounds.
        if (!controlsToBaseLine.isEmpty()) {
            BaseLineUserUtility.alignBaseLineUserControls(largestHeightControl, controlsToBaseLine);
        }

        // cache the accrued width for the centering area bounds
        headerAccruedWidth = offsetFromRight;
    }

    // +++++++++++++++++++++++++++++++++ Aspect Change Notifications +++++++++++++++++++++++++++++++++

    public interface AspectsChangeListener {
        /**
         * Indexes passed to these callbacks are positions in the aspects list at the moment of the
         * change.
         */
        void aspectMovedUp(Aspect.Type aspectType, int originalIndex, int newIndex);
        void aspectMovedDown(Aspect.Type aspectType, int originalIndex, int newIndex);
        void aspectSelectionChanged(Aspect.Type aspectType, int selectedIndex, int unselectedIndex);
        void aspectUsedStateChanged(Aspect.Type aspectType, int index);
    }

    // A plain list: a listener added twice is called twice, and each remove drops one occurrence.
    private List<AspectsChangeListener> aspectsChangeListeners = new ArrayList<>();

    public void addAspectsChangeListener(AspectsChangeListener aspectsChangeListener) {
        aspectsChangeListeners.add(aspectsChangeListener);
    }

    public void removeAspectsChangeListener(AspectsChangeListener aspectsChangeListener) {
        aspectsChangeListeners.remove(aspectsChangeListener);
    }

    private void notifyAspectMovedUpListeners(Aspect.Type aspectType, int originalIndex, int newIndex) {
        // Listeners are called in registration order, on the calling thread, after the list has
        // already changed.
        for (AspectsChangeListener aspectsChangeListener : aspectsChangeListeners) {
            aspectsChangeListener.aspectMovedUp(aspectType, originalIndex, newIndex);
        }
    }

    private void notifyAspectMovedDownListeners(Aspect.Type aspectType, int originalIndex, int newIndex) {
        for (AspectsChangeListener aspectsChangeListener : aspectsChangeListeners) {
            aspectsChangeListener.aspectMovedDown(aspectType, originalIndex, newIndex);
        }
    }

    private void notifyAspectSelectionChangedListeners(Aspect.Type aspectType, int selectedIndex, int unselectedIndex) {
        for (AspectsChangeListener aspectsChangeListener : aspectsChangeListeners) {
            aspectsChangeListener.aspectSelectionChanged(aspectType, selectedIndex, unselectedIndex);
        }
    }

    private void notifyAspectUsedStateChangedListeners(Aspect.Type aspectType, int index) {
        for (AspectsChangeListener aspectsChangeListener : aspectsChangeListeners) {
            aspectsChangeListener.aspectUsedStateChanged(aspectType, index);
        }
    }

    // ++++++++++++++++++++++++++++ BoundsChecker Interface Implementation ****************************************

    private Rectangle getRelativeAuthoringAreaBounds() {
        // The full header band: the whole screen width from x=0, and from minus the header height
        // to 0.
        Dimension headerDimension = touchViewAttributes.getHeaderSize().dimension();
        int width = touchViewAttributes.getScreenSize().getWidth();
        return new Rectangle(0, -headerDimension.height, width, headerDimension.height);
    }

    // Same band, but its width ends at the right-side buttons. The width is 0 until
    // updateLocations has run, and the screen width is used in that case.
    private Rectangle getRelativeCenteringAreaBounds() {
        Dimension headerDimension = touchViewAttributes.getHeaderSize().dimension();
        // if headerAccruedWidth is still zero (likely because the accrued width hasn't been calculated yet), then just use the screen width
        int width = headerAccruedWidth == 0 ? touchViewAttributes.getScreenSize().getWidth() : headerAccruedWidth;
        return new Rectangle(0, -headerDimension.height, width, headerDimension.height);
    }

    // BoundsChecker implementation checking against the centering area bounds
    @Override
    public boolean withinRelativeAuthoringAreaBounds(Rectangle bounds) {
        // The public bounds check uses the centring area, so a rectangle must lie wholly between
        // x=0 and the right-side buttons inside the band.
        Rectangle headerBounds = getRelativeCenteringAreaBounds();
        return headerBounds.contains(bounds);
    }

    // Point hit tests use the full authoring area, which is wider than the public rectangle check.
    private boolean withinRelativeAuthoringAreaBounds(Point location) {
        Rectangle headerBounds = getRelativeAuthoringAreaBounds();
        return headerBounds.contains(location);
    }

    // Returns null for a point outside the header band or one that hits nothing. Used system
    // buttons are checked first, in list order, and the first hit wins. Custom buttons are checked
    // only when the view is a CustomTouchView.
    public ScreenLink fetchClickedScreenLink(TouchView touchView, Point relativePoint) {
        ScreenLink screenLink = null;
        if (withinRelativeAuthoringAreaBounds(relativePoint)) {
            // Header System Buttons
            List<HeaderSystemButtonAspect> headerSystemButtonAspects = fetchSystemButtonAspects();
            for (HeaderSystemButtonAspect headerSystemButtonAspect : headerSystemButtonAspects) {
                if (headerSystemButtonAspect.isUsed()) {
                    HeaderSystemButton headerSystemButton = headerSystemButtonAspect.getHeaderSystemButton();
                    if (headerSystemButton.contains(relativePoint)) {
                        return headerSystemButton;
                    }
                }
            }

            // Custom Header System Buttons
            if (touchView instanceof CustomTouchView) {
                List<CustomHeaderButtonLinkAspect> customHeaderButtonLinkAspects = fetchCustomHeaderButtonLinkAspects();
                for (CustomHeaderButtonLinkAspect aspect : customHeaderButtonLinkAspects) {
                    if (aspect.isUsed()) {
                        TouchViewControlAdapter controlAdapter = aspect.getLinkedControl((CustomTouchView) touchView);
                        CustomHeaderButtonControl customHeaderButtonControl = (CustomHeaderButtonControl) controlAdapter.getTouchViewControl();
                        // Moves the linked control to the position updateLocations chose, so its
                        // hit area matches where it was painted.
                        controlAdapter.setLocation(aspect.getLocation().getLeft(), aspect.getLocation().getTop());
                        if (customHeaderButtonControl.contains(relativePoint)) {
                            return (ScreenLink) customHeaderButtonControl;
                        }
                    }
                }
            }
        }

        return screenLink;
    }

    public void assignPreviousLinkedScreenId(String linkedScreenId) {
        // The cast expects the BackButton aspect to be a system button aspect; with no such
        // aspect, the id is not stored anywhere.
        HeaderSystemButtonAspect headerSystemButtonAspect = (HeaderSystemButtonAspect) fetchAspect(Aspect.Type.BackButton);
        if (headerSystemButtonAspect != null) {
            HeaderSystemButton backButton = headerSystemButtonAspect.getHeaderSystemButton();
            backButton.setLinkedScreenId(linkedScreenId);
        }
    }

    @JsonIgnore
    public boolean isBackButton(ScreenLink screenLink) {
        // True only for a header system button of type BackButton; custom header buttons never
        // count.
        return screenLink instanceof HeaderSystemButton && ((HeaderSystemButton) screenLink).getAspectType() == Aspect.Type.BackButton;
    }

    // Convenience getter for local and interface based access of TouchViewResourceSize
    @JsonIgnore
    public TouchViewResourceSize getResourceSize() {
        return resourceSize;
    }

    /**
     * A copy of this header of the same class; subclasses make the empty instance and fill it
     * through copy(Header).
     */
    public abstract Header copy();
}
