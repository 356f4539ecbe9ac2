/*
 * Keeps an authored screen's top-level controls in a reorderable list, together with a header and
 * a language value key that supplies both the screen's display name and its equality. Controls get
 * generated ids when added, can be searched or flattened one level into the children of aggregate
 * controls, and are painted after the background and header with the graphics translated to the
 * authoring area origin. Simulation clicks are resolved from the topmost control downwards,
 * falling back to the header's screen links. The header must be non-null before setHeader
 * filtering, initTouchViewAttributes or fetchSupportedHeaderAspects run, since each of them
 * dereferences it.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.TouchViewControlListDeserializer;
import com.callazo.viewbuilder.touchview.foundation.view.BoundsChecker;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.DoNothingResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.AbstractTouchViewPainter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Base class for authored screens
 */
@JsonFilter("screenFilter")
public class CustomScreen extends BaseScreen implements LanguageValueUser, ControlContainer {
    /**
     * Screen id, used by toString; equals and hashCode use languageValueKey instead.
     */
    private String id;
    /**
     * Top-level controls only; children of aggregate controls stay inside their aggregates. List
     * order is paint order, so later entries are drawn over earlier ones, and
     * fetchSimulationEventObject walks the list backwards to reach the topmost control first.
     */
    private ReorderableList<TouchViewControlAdapter> controls = new ReorderableList<>();

    /**
     * Replaced wholesale by rememberSelectedControls, which stores the caller's list reference as
     * given.
     */
    private List<TouchViewControlAdapter> selectedControls = new ArrayList<>();

    private Header header;
    /**
     * The key's properties are written inline in this screen's JSON, each name prefixed with
     * "lvk.", instead of as a nested object.
     */
    @JsonUnwrapped(prefix = "lvk.")
    private LanguageValueKey languageValueKey;

    /**
     * Leaves header, languageValueKey and attributes null, so any header-dependent method fails
     * until they are supplied.
     */
    @Deprecated
    public CustomScreen() {
    }

    /**
     * The key is assigned before setHeader, and setHeader reads the new header through the
     * overridable fetchSupportedHeaderAspects.
     */
    public CustomScreen(TouchViewAttributes touchViewAttributes, Header header, LanguageValueKey languageValueKey) {
        super(touchViewAttributes);
        this.languageValueKey = languageValueKey;
        setHeader(header);
    }

    @Override
    public void initTouchViewAttributes(TouchViewAttributes touchViewAttributes) {
        // Replaces the attributes, then passes them down to the header, then sizes the control
        // containers from the resource size of the attributes' type.
        this.touchViewAttributes = touchViewAttributes;
        header.initTouchViewAttributes(touchViewAttributes);
        initControlContainers(this.touchViewAttributes.getType().getTouchViewResourceSize());
    }

    public void setHeader(Header header) {
        this.header = header;
        // In this class fetchSupportedHeaderAspects asks the header itself, so the field must be
        // assigned before this filtering call.
        this.header.filterAspects(fetchSupportedHeaderAspects());
    }

    public Header getHeader() {
        return header;
    }

    @Override
    public Boolean addControl(TouchViewControlAdapter control, Point location) {
        // assign id and location
        String uniqueControlId = generateUniqueControlId(control.getControlIdPrefix());
        control.setId(uniqueControlId);
        control.setLocation(location.x, location.y);

        controls.add(control);
        return Boolean.TRUE;
    }

    @Override
    public String getType() {
        return CustomScreen.class.getSimpleName();
    }

    @Override
    public void removeControl(TouchViewControlAdapter controlAdapter) {
        // Affects only the top-level list; a child of an aggregate is not found here.
        controls.remove(controlAdapter);
    }

    @Override
    public ReorderableList<TouchViewControlAdapter> reorderableControls() {
        // Returns the live list, so a caller that reorders it changes the paint order and the
        // hit-test order.
        return controls;
    }

    // returns a new list of the wrapped top level controls
    public List<TouchViewControl> getControls() {
        // Builds a fresh list on each call; aggregate children are not included.
        List<TouchViewControl> touchViewControls = new ArrayList<>();
        for (TouchViewControlAdapter control : controls) {
            touchViewControls.add(control.getTouchViewControl());
        }
        return touchViewControls;
    }

    // Touch view controls are stored in different levels of container.
    // The container controls may have adapted Controls.
    // We need a flat list with all TouchViewControls
    public List<TouchViewControl> collectAllContainedControls() {
        // Flattens exactly one level: each top-level control is followed immediately by its
        // aggregate's children, and aggregates nested inside those children are not expanded
        // further.
        List<TouchViewControl> touchViewControls = new ArrayList<>();
        for (TouchViewControlAdapter control : controls) {
            TouchViewControl touchViewControl = control.getTouchViewControl();
            touchViewControls.add(touchViewControl);
            if (touchViewControl.isAggregateControl()) {
                touchViewControls.addAll(((AggregateControl) touchViewControl).getControls());
            }
        }
        return touchViewControls;
    }

    /**
     * Same order as collectAllContainedControls but yields adapters; every adapted child of an
     * aggregate must be a TouchViewControlAdapter, otherwise the cast throws ClassCastException.
     */
    public List<TouchViewControlAdapter> collectAllContainedAdaptedControls() {
        List<TouchViewControlAdapter> touchViewAdaptedControls = new ArrayList<>();
        for (TouchViewControlAdapter control : controls) {
            TouchViewControl touchViewControl = control.getTouchViewControl();
            touchViewAdaptedControls.add(control);
            if (touchViewControl.isAggregateControl()) {
                List<TouchViewControlAdapter> containedControls = ((AggregateControl) touchViewControl).getAdaptedControls().stream().map(c -> (TouchViewControlAdapter) c).collect(Collectors.toList());
                touchViewAdaptedControls.addAll(containedControls);
            }
        }
        return touchViewAdaptedControls;
    }

    /**
     * Jackson reads this property through TouchViewControlListDeserializer; the list is then
     * stored as given.
     */
    @JsonDeserialize(using = TouchViewControlListDeserializer.class)
    public void setControls(ReorderableList<TouchViewControlAdapter> controls) {
        this.controls = controls;
    }

    /**
     * A copy of the top-level adapters typed as Control; JsonIgnore keeps this getter out of
     * serialized output.
     */
    @Override
    @JsonIgnore
    public List<Control> getAdaptedControls() {
        // include only top level
        return new ArrayList<>(controls);
    }

    /**
     * Returns only the children of aggregate controls, without the top-level controls themselves;
     * the local list shadows the field, which is why the loop reads this.controls.
     */
    @JsonIgnore
    public List<Control> getControlContainerControls() {
        // get all the children of aggregate controls
        List<Control> controls = new ArrayList<>();
        for (Control control : this.controls) {
            TouchViewControlAdapter adapter = (TouchViewControlAdapter) control;
            TouchViewControl touchViewControl = adapter.getTouchViewControl();
            if (touchViewControl.isAggregateControl()) {
                controls.addAll(((AggregateControl) touchViewControl).getAdaptedControls());
            }
        }
        return controls;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Tries the prefix with 1, 2, 3 and so on, and returns the first id that no top-level control
     * already uses; each probe scans the whole list. Aggregate children and header controls are
     * not checked.
     */
    private String generateUniqueControlId(String controlIdPrefix) {
        int uniqueIndex = 1;
        String uniqueControlId = controlIdPrefix + uniqueIndex;
        while (isControlIdUsed(uniqueControlId)) // increment index until control id is unique
        {
            uniqueIndex++;
            uniqueControlId = controlIdPrefix + uniqueIndex;
        }
        return uniqueControlId;
    }

    /**
     * Every stored control must have a non-null id, or the equals call throws.
     */
    private boolean isControlIdUsed(String controlId) {
        for (Control control : controls) {
            if (control.getId().equals(controlId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String fetchDisplayName(TouchView touchView) {
        // Looks the display name up in the touch view's language value director by this screen's
        // key.
        return touchView.getLanguageValueDirector().retrieveLanguageValue(getLanguageValueKey()).getValue();
    }

    @Override
    public TouchViewControlAdapter findControl(String id) {
        // Searches top-level controls before the header's selectable controls, so a top-level
        // control shadows a header control with the same id. Aggregate children are not searched,
        // and null means no match.
        List<TouchViewControlAdapter> controlsToSearch = new ArrayList<>();
        controlsToSearch.addAll(controls);
        controlsToSearch.addAll(header.fetchSelectableControls());
        for (TouchViewControlAdapter control : controlsToSearch) {
            if (control.getId().equals(id)) {
                return control;
            }
        }
        return null;
    }

    @Override
    public ControlContainerType containerType() {
        return ControlContainerType.screen;
    }

    @Override
    public Boolean isType(ControlContainerType type) {
        return ControlContainerType.screen.equals(type);
    }

    @Override
    @JsonIgnore
    public Point getOrigin() {
        // Origin and size come from the shared attributes and are excluded from JSON.
        return touchViewAttributes.getAuthoringAreaOrigin();
    }

    @Override
    @JsonIgnore
    public Size getSize() {
        return touchViewAttributes.getAuthoringAreaSize();
    }

    @Override
    @JsonIgnore
    public Dimension getWorkspaceSize() {
        // Wraps the view size in a new Dimension, so callers can change the result without
        // touching the attributes.
        return new Dimension(touchViewAttributes.getViewSize().dimension());
    }

    @Override
    public void renderScreen() {
        // no-op
    }

    @Override
    public void renderControls(TouchViewAdapter view) {
        // no-op
    }

    @Override
    public String getParentControlId() {
        return null;
    }

    @Override
    public void paint(TouchViewControlAdapter parent, Graphics2D graphics, TouchViewAdapter touchViewAdapter, Point authoringAreaOrigin, BoundsChecker boundsChecker, boolean showErrors) {
        // Order sets layering: background first, then header, then controls, each drawn over the
        // previous.
        paintBackground(graphics, touchViewAdapter);
        paintHeader(graphics, touchViewAdapter);
        paintAllControls(authoringAreaOrigin, boundsChecker, graphics, touchViewAdapter, showErrors);
    }

    @Override
    public void paint(Graphics2D graphics, TouchViewAdapter touchViewAdapter, Point authoringAreaOrigin, BoundsChecker boundsChecker, boolean showErrors) {
        // Top-level paint passes a null parent.
        paint(null, graphics, touchViewAdapter, authoringAreaOrigin, boundsChecker, showErrors);
    }

    private void paintHeader(Graphics2D g2d, TouchViewAdapter touchViewAdapter) {
        // header must be contained in its container
        Point authoringAreaOrigin = touchViewAttributes.getAuthoringAreaOrigin();
        // Header painting uses the origin from the attributes, not the origin passed to paint; the
        // matching negative translate at the end must stay so that later painting is not offset.
        g2d.translate(authoringAreaOrigin.x, authoringAreaOrigin
                .y);

        Header header = getHeader();
        header.paint(g2d, touchViewAdapter.getTouchView(), this);

        // paint out of bounds rectangles for aspectized controls
        List<TouchViewControlAdapter> selectableControls = header.fetchSelectableControls();
        for (TouchViewControlAdapter aspectsRelatedControl : selectableControls) {
            Rectangle bounds = aspectsRelatedControl.getBounds();
            // The header acts as the bounds checker for its own selectable controls.
            AbstractTouchViewPainter.paintOutOfBoundsIndicator(header, bounds, g2d);
        }
        g2d.translate(-authoringAreaOrigin.x, -authoringAreaOrigin.y);
    }

    private void paintAllControls(Point authoringAreaOrigin, BoundsChecker boundsChecker, Graphics2D graphics, TouchViewAdapter touchViewAdapter, boolean showErrors) {
        // controls in authoring area
        paintControls(controls, authoringAreaOrigin, boundsChecker, graphics, touchViewAdapter, showErrors);
    }

    @Override
    public void paintControls(List<TouchViewControlAdapter> controls, Point authoringAreaOrigin, BoundsChecker
            boundsChecker, Graphics2D graphics, TouchViewAdapter touchViewAdapter, boolean showErrors) {
        // translate to the authoring area origin
        graphics.translate(authoringAreaOrigin.x, authoringAreaOrigin
                .y);
        // For each control: its body, then authoring hints unless the adapter hides them, then an
        // out-of-bounds indicator against the given checker.
        for (TouchViewControlAdapter control : controls) {
            control.paint(graphics);
            if (!touchViewAdapter.hideAuthoringHints()) {
                control.paintAuthoringHints(graphics, showErrors);
            }

            // paint out of bounds indicator
            Rectangle bounds = control.getBounds();
            AbstractTouchViewPainter.paintOutOfBoundsIndicator(boundsChecker, bounds, graphics);
        }
        // Undoes the translation so the caller's graphics state is restored.
        graphics.translate(-authoringAreaOrigin.x, -authoringAreaOrigin.y);
    }

    @Override
    public void rememberSelectedControls(List<TouchViewControlAdapter> currentSelections) {
        // Stores the caller's list reference as given.
        selectedControls = currentSelections;
    }

    @Override
    public List<TouchViewControlAdapter> selectedControls() {
        return selectedControls;
    }

    @Override
    public LanguageValueKey getLanguageValueKey() {
        return languageValueKey;
    }

    @Override
    public void setLanguageValueKey(LanguageValueKey languageValueKey) {
        this.languageValueKey = languageValueKey;
    }

    @Override
    public boolean validateLanguageValue(String value) {
        // name must not be empty and the screen must be renamable
        boolean isValid = !("".equals(value) || !canBeRenamed());
        return isValid;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        // Returns a new DoNothingResourceCopier on each call.
        return new DoNothingResourceCopier();
    }

    @Override
    public Point makePointRelative(Point point) {
        // Converts a point to authoring-area coordinates; for example, with origin (10, 40) the
        // point (110, 90) becomes (100, 50).
        return new Point(point.x - touchViewAttributes.getAuthoringAreaOrigin().x, point.y - touchViewAttributes
                .getAuthoringAreaOrigin().y);
    }

    @Override
    public boolean supportsSnapToDropLocation() {
        return true;
    }

    @Override
    public void controlBoundaryChanged(TouchViewControlAdapter control) {
        // no-op
    }

    /**
     * Delete, copy and rename are always allowed here; validateLanguageValue depends on
     * canBeRenamed.
     */
    @Override
    public boolean canBeDeleted() {
        return true;
    }

    @Override
    public boolean canBeCopied() {
        return true;
    }

    @Override
    public boolean canBeRenamed() {
        return true;
    }

    /**
     * Because of the instanceof check, two screens of different subclasses with equal keys are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality rests on the language value key alone; a screen with a null key equals only
        // itself.
        if (obj == this) {
            return true;
        }
        if (obj instanceof CustomScreen) {
            CustomScreen otherScreen = (CustomScreen) obj;
            return languageValueKey != null && languageValueKey.equals(otherScreen.languageValueKey);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Based on the language value key, matching equals; a null key hashes to 0.
        return languageValueKey == null ? 0 : languageValueKey.hashCode();
    }

    @Override
    public String toString() {
        // Reports the id and the count of top-level controls only.
        return "CustomScreen[id= '" + this.id + "', number of controls = " + controls.size() + "]";
    }

    /**
     * Overridable hook used by setHeader; here it returns the header's own supported aspects.
     */
    protected List<Aspect.Type> fetchSupportedHeaderAspects() {
        return header.fetchSupportedAspects();
    }

    /**
     * Returns a ScreenLink, a control adapter, a TouchViewControl or the header's result,
     * depending on what was hit. Controls are checked only when the location lies inside the
     * relative authoring area bounds.
     */
    @Override
    public Object fetchSimulationEventObject(TouchView touchView, Point location) {

        Object simulationEvenObject = null;
        if (withinRelativeAuthoringAreaBounds(location)) {

            // search the topmost control under the location first
            for (int index = controls.size() - 1; index > -1; index--) {
                TouchViewControlAdapter control = controls.get(index);
                if (control.canBeSelected(location)) {
                    TouchViewControl touchViewControl = control.getTouchViewControl();
                    if (touchViewControl.isAggregateControl()) {
                        // search for the clicked control in the aggregate control
                        AggregateControl aggregateControl = (AggregateControl) touchViewControl;
                        // Inside an aggregate, a clicked screen link wins; otherwise the whole
                        // aggregate adapter is the result.
                        ScreenLink screenLink = aggregateControl.fetchClickedScreenLink(location);
                        if (screenLink != null) {
                            simulationEvenObject = screenLink;
                            break;
                        } else {
                            simulationEvenObject = control;
                            break;
                        }
                    } else if (touchViewControl.isScreenLink()) {
                        simulationEvenObject = touchViewControl;
                    }
                    // The search stops at the topmost selectable control even when it is neither
                    // an aggregate nor a link, so controls beneath it are never reached and the
                    // result stays null.
                    break;
                }

            }

        }

        // Runs when nothing was hit, including locations outside the authoring area, so the
        // header's links are checked last.
        if (simulationEvenObject == null) {
            simulationEvenObject = getHeader().fetchClickedScreenLink(touchView, location);
        }

        return simulationEvenObject;
    }

    @Override
    public void assignPreviousLinkedScreenId(ScreenLink activatedScreenLink, String linkedScreenId) {
        Header header = getHeader();
        // Records the linked screen id in the header unless the activated link is the header's
        // back button.
        if (!header.isBackButton(activatedScreenLink)) {
            header.assignPreviousLinkedScreenId(linkedScreenId);
        }
    }
}
