/*
 * Keeps the selection of microblocks, wires, labels and figures for a logic list in a
 * SelectionLord supplied by the caller, and tells registered SelectionObservers when a public
 * operation changes it. Point selection tries microblocks, then labels, then wires, then figures,
 * and takes the first hit. Rectangle selection clears the lord and adds every intersecting object
 * of each kind. The public select, deselect and clear methods build a SelectionChangedNotification
 * and hand it to the shared ObservableOverlord; the notification computes a padded dirty region
 * from the lord when it is constructed, and several of these methods also ask an EditorInteraction
 * to repaint. The last point or rectangle used is remembered so generateTestSetupCode can emit a
 * call that replays a rectangle selection.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.SelectionObserver;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.SelectionHint;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

public class SelectionService implements TestSetupGenerator
{
    /**
     * One overlord per service instance holds every observer added through addSelectionObserver,
     * and every notification in this class goes through it.
     */
    private ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * store in order to generate test code
     */
    private Rectangle lastRectangleSelectedForDebugPurposes = null;
    /**
     * store in order to generate test code
     */
    private Point lastPointSelectedForDebugPurposes = null;

    public SelectionEditor createSelectionEditor( final EditorInteraction editorInteraction, final LogicList sourceLogicList, final SelectionLord workingSelectionLord )
    {
        // The editor gets this service as its first argument, plus the list, lord and interaction
        // exactly as passed in.
        return new SelectionEditor( this, sourceLogicList, workingSelectionLord, editorInteraction );
    }

    /**
     * Does a whole selection process in a single call, and is meant to be used mainly for debugging.
     * Also, old interactions in terms of repainting are ignored, so the logic block will not be repainted.
     *
     * @param location
     * @param sourceLogicList
     * @param workingSelectionLord
     */
    public void simpleSelect( Point location, final LogicList sourceLogicList, final SelectionLord workingSelectionLord, final Object changedBy )
    {
        // Set up a simple interaction for the logicList selection process.
        EditorInteraction editorInteraction = new EditorInteraction()
        {
            // Both callbacks do nothing, so the selection run below triggers no repaint and no
            // editing-stopped handling.
            public void editingStopped( DirtyRegion dirtyRegion )
            {
                //nothing right now
            }

            public void needsRepainting( DirtyRegion region )
            {
                //nothing right now
            }
        };
        // Clearing the rectangle and recording the point makes generateTestSetupCode treat the
        // last selection as a point selection rather than a rectangle.
        lastRectangleSelectedForDebugPurposes = null;
        lastPointSelectedForDebugPurposes = location;
        final SelectionEditor selectionEditor = createSelectionEditor( editorInteraction, sourceLogicList, workingSelectionLord );

        // Both calls use the same location, so no distance separates the start of the selection
        // from its end.
        selectionEditor.startSelection( location, false, false );
        selectionEditor.endSelection( location, false );
        // Observers are notified once, after the editor has finished, whether or not the lord
        // actually changed.
        observableOverlord.notifyObservers( new SelectionChangedNotification( sourceLogicList, workingSelectionLord, changedBy ) );
    }

    /**
     * Selects the entire logic block stored in the available logicList.
     */
    public void selectLogicList( final LogicList availableList, final SelectionLord targetSelectionLord, final EditorInteraction editorInteraction, final Object changedBy )
    {
        // Clearing first means nothing from an earlier selection survives alongside the list's
        // contents.
        targetSelectionLord.clear();
        // Only the rectangle is reset here, so lastPointSelectedForDebugPurposes keeps whatever an
        // earlier point selection stored.
        lastRectangleSelectedForDebugPurposes = null;
        targetSelectionLord.addMicroblocks( availableList.getMicroblocks() );
        targetSelectionLord.addWires( availableList.getWires() );
        targetSelectionLord.addLabels( availableList.getLabels() );
        targetSelectionLord.addFigures( availableList.getFigures() );

        // The notification is built after all four adds, so its dirty region spans everything just
        // selected.
        observableOverlord.notifyObservers( new SelectionChangedNotification( availableList, targetSelectionLord, changedBy ) );
        Rectangle changeRegion = targetSelectionLord.calculateSmallestRectangle( false );

        // editorInteraction is used here without a null check, unlike in selectObject, so callers
        // must pass a non-null one.
        editorInteraction.needsRepainting( new RectangularDirtyRegion( changeRegion ) );
    }

    public void selectObject( final Boundable boundable, final LogicList parentLogicList, final SelectionLord workingSelectionLord, final EditorInteraction editorInteraction, final Object changedBy )
    {
        // Selecting one object replaces the whole selection rather than adding to it.
        workingSelectionLord.clear();

        ChangeFlag changeFlag = new ChangeFlag();

        // Only these four types are recognised; a null or any other Boundable leaves the lord
        // empty, and observers are still notified below.
        if ( boundable instanceof Microblock )
        {
            addMicroblock( (Microblock) boundable, workingSelectionLord, changeFlag );
        }
        else if ( boundable instanceof Wire )
        {
            addWire( (Wire) boundable, workingSelectionLord, changeFlag );
        }
        else if ( boundable instanceof Label )
        {
            addLabel( (Label) boundable, workingSelectionLord, changeFlag );
        }
        else if ( boundable instanceof Figure )
        {
            addFigure( (Figure) boundable, workingSelectionLord, changeFlag );
        }

        observableOverlord.notifyObservers( new SelectionChangedNotification( parentLogicList, workingSelectionLord, changedBy ) );
        // A null editorInteraction skips only the repaint request, not the notification above.
        if (editorInteraction != null) {
            Rectangle changeRegion = workingSelectionLord.calculateSmallestRectangle( false );
            editorInteraction.needsRepainting( new RectangularDirtyRegion( changeRegion ) );
        }
    }

    public void clearSelection( final LogicList sourceLogicList, final SelectionLord workingSelectionLord, final Object changedBy )
    {
        // The notification is built before clear() so its dirty region covers the objects that
        // were selected; built afterwards, it would take its region from an empty lord.
        SelectionChangedNotification notification = new SelectionChangedNotification( sourceLogicList, workingSelectionLord, changedBy );
        workingSelectionLord.clear();
        observableOverlord.notifyObservers( notification );
    }

    public Rectangle deselect( final LogicList sourceLogicList, final SelectionLord workingSelectionLord, final Object objectToDeselect, final Object changedBy )
    {
        // create the notification so that other parts of the UI can be updated
        SelectionChangedNotification notification = new SelectionChangedNotification( sourceLogicList, workingSelectionLord, changedBy );
        // Returns null when the object was not selected or is not one of the four known types;
        // observers are notified either way, with a region taken from the selection before
        // removal.
        Rectangle dirtyRegion = deselectCurrentObject( workingSelectionLord, objectToDeselect );
        observableOverlord.notifyObservers( notification );
        return dirtyRegion;
    }

    public Rectangle deselect( final LogicList sourceLogicList, final SelectionLord workingSelectionLord, final LogicList objectsToDeselect, final Object changedBy )
    {
        // create the notification so that other parts of the UI can be updated
        SelectionChangedNotification notification = new SelectionChangedNotification( sourceLogicList, workingSelectionLord, changedBy );
        // for each item in the logic list, deselect it.

        Rectangle dirtyRegion = objectsToDeselect.calculateSmallestRectangle( false );

        // dirtyRegion starts as the bounding rectangle of everything in objectsToDeselect,
        // selected or not. Each removed object's region is then unioned in with Rectangle.add, and
        // objects that were not selected return null and are skipped.
        for ( Object toDeselectObject : objectsToDeselect.getMicroblocks() )
        {
            Rectangle rect = deselectCurrentObject( workingSelectionLord, toDeselectObject );
            if (rect != null) {
                dirtyRegion.add(rect);
            }
        }
        for ( Object toDeselectObject : objectsToDeselect.getWires() )
        {
            Rectangle rect = deselectCurrentObject( workingSelectionLord, toDeselectObject );
            if (rect != null) {
                dirtyRegion.add(rect);
            }
        }
        for ( Object toDeselectObject : objectsToDeselect.getLabels() )
        {
            Rectangle rect = deselectCurrentObject( workingSelectionLord, toDeselectObject );
            if (rect != null) {
                dirtyRegion.add(rect);
            }
        }
        for ( Object toDeselectObject : objectsToDeselect.getFigures() )
        {
            Rectangle rect = deselectCurrentObject( workingSelectionLord, toDeselectObject );
            if (rect != null) {
                dirtyRegion.add(rect);
            }
        }
        
        // One notification covers all removals, and its region was computed before any of them,
        // from the full prior selection.
        observableOverlord.notifyObservers( notification );
        // Example: for a list with bounds (0,0,50,50) whose only selected member is a wire with
        // bounds (40,40,30,30), the method returns (0,0,70,70).
        return dirtyRegion;
    }

    /**
     * This is the common method that actually does the deselection work. All of the deselect methods call this method.
     *
     * @return Returns the region that was de-selected or null if no selection change occurred.
     */
    private Rectangle deselectCurrentObject( SelectionLord selectionLord, Object focusedObject )
    {
        // Stays null unless the object is one of the four known types and is currently in the
        // lord.
        Rectangle dirtyRegion = null;

        if ( focusedObject instanceof Microblock )
        {
            Microblock microblock = (Microblock) focusedObject;
            if ( selectionLord.contains( microblock ) )
            {
                selectionLord.removeMicroblock( microblock );
                // Only microblocks have their bounds passed through Utility.expandRectangle with
                // 10; wires, labels and figures return their plain bounds.
                dirtyRegion = Utility.expandRectangle( microblock.getBounds(), 10 );
            }
        }
        else if ( focusedObject instanceof Wire )
        {
            Wire wire = (Wire) focusedObject;
            if ( selectionLord.contains( wire ) )
            {
                selectionLord.removeWire( wire );
                dirtyRegion = wire.getBounds();
            }
        }
        else if ( focusedObject instanceof Label )
        {
            final Label label = (Label) focusedObject;
            if ( selectionLord.contains( label ) )
            {
                selectionLord.removeLabel( label );
                dirtyRegion = label.getBounds();
            }
        }
        else if ( focusedObject instanceof Figure )
        {
            Figure figure = (Figure) focusedObject;
            if ( selectionLord.contains( figure ) )
            {
                selectionLord.removeFigure( figure );
                dirtyRegion = figure.getBounds();
            }
        }
        return dirtyRegion;
    }

    /**
     * The intent of this method is to isolate the logic of this complex choice from the editor.
     * <p/>
     * Returns true if it did anything
     */
    boolean startEditorSelectionByPoint( Point location,
                                         LogicList sourceLogicList,
                                         SelectionLord workingSelectionLord,
                                         boolean singleSelectModifier,
                                         boolean rectangleSelectionModifier,
                                         EditorInteraction editorInteraction )
    {
        // changeFlag records whether any add brought in an object that was not already selected.
        // The return value comes from didSelection instead, which is true even when the hit object
        // was already in the lord.
        ChangeFlag changeFlag = new ChangeFlag();
        boolean didSelection = false;

        lastRectangleSelectedForDebugPurposes = null;
        lastPointSelectedForDebugPurposes = location;

        // The order sets the priority: a point over both a microblock and a wire selects only the
        // microblock. Each finder adds its hit to the existing selection without clearing it
        // first.
        if ( selectMicroblock( location, sourceLogicList, workingSelectionLord, changeFlag ) )
        {
            didSelection = true;
        }
        else if ( selectLabel( location, sourceLogicList, workingSelectionLord, changeFlag ) )
        {
            didSelection = true;
        }
        else if ( selectWire( location, sourceLogicList, workingSelectionLord, changeFlag ) )
        {
            didSelection = true;
        }
        else if ( selectFigure( location, sourceLogicList, workingSelectionLord, changeFlag ) )
        {
            didSelection = true;
        }
        else if ( rectangleSelectionModifier && ! singleSelectModifier )
        {
            // clear the current selection
            workingSelectionLord.clear();
        }

        // When nothing was hit, the only possible change is the clear above, which happens only
        // with rectangleSelectionModifier true and singleSelectModifier false, and it gets no
        // repaint request here.
        if ( didSelection )
        {
            Rectangle changeRegion = workingSelectionLord.calculateSmallestRectangle( false );

            editorInteraction.needsRepainting( new RectangularDirtyRegion( changeRegion ) );
        }
        // This method sends no observer notification.
        return didSelection;
    }

    /**
     * Adds all items in the logic list that intersect with the spacified rectangle.
     */
    void editorSelectionByRectangle( Rectangle selectionRectangle, LogicList sourceLogicList, SelectionLord workingSelectionLord )
    {
        // Unlike point selection, rectangle selection always starts from an empty lord.
        ChangeFlag changeFlag = new ChangeFlag();

        workingSelectionLord.clear();

        // The rectangle is recorded so generateTestSetupCode can replay it, and the point is
        // cleared so that rectangle replay is what gets generated.
        lastRectangleSelectedForDebugPurposes = selectionRectangle;
        lastPointSelectedForDebugPurposes = null;

        // The call order only affects the order in which objects are added, since every
        // intersecting object of each kind is selected. No notification or repaint happens here;
        // notifySelectionChange is the separate entry that sends one.
        selectWires( selectionRectangle, sourceLogicList, workingSelectionLord, changeFlag );
        selectLabels( selectionRectangle, sourceLogicList, workingSelectionLord, changeFlag );
        selectMicroblocks( selectionRectangle, sourceLogicList, workingSelectionLord, changeFlag );
        selectFigures( selectionRectangle, sourceLogicList, workingSelectionLord, changeFlag );
    }

    void notifySelectionChange( final LogicList sourceLogicList, final SelectionLord selectionLord, final Object changedBy )
    {
        observableOverlord.notifyObservers( new SelectionChangedNotification( sourceLogicList, selectionLord, changedBy ) );
    }

    private boolean selectWire( Point location, LogicList sourceLogicList, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        // Turns false on the first hit, which ends the loop; its negation is the return value.
        boolean continueSearching = true;

        /**
         * We want to select the top-most object, in the same order we draw them.
         */
        List wireList = sourceLogicList.getWires();
        // The index runs from size-1 down to 0, so with three overlapping wires at indexes 0 to 2,
        // index 2 is tested first and wins.
        for ( int wireIndex = wireList.size() - 1; wireIndex >= 0 && continueSearching; wireIndex-- )
        {
            Wire wire = (Wire) wireList.get( wireIndex );
            if ( wire.isOnWire( location, 4 ) )
            {
                addWire( wire, workingSelectionLord, changeFlag );
                continueSearching = false;
            }
        }
        return ! continueSearching;
    }

    private void selectWires( Rectangle bounds, LogicList sourceLogicList, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        Iterator wireIterator = sourceLogicList.getWires().iterator();
        while ( wireIterator.hasNext() )
        {
            Wire wire = (Wire) wireIterator.next();
            // The cheap bounding-box test runs first, and wire.intersects decides only for wires
            // whose box already overlaps the rectangle.
            if ( wire.getBounds().intersects( bounds ) )
            {
                if ( wire.intersects( bounds ) )
                {
                    // The wire's selection hint is built from the selection rectangle, whereas
                    // point selection stores a null hint.
                    addWire( wire, wire.createSelectionHint( bounds ), workingSelectionLord, changeFlag );
                }
            }
        }
    }

    private boolean selectLabel( Point location, LogicList sourceLogicList, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        boolean continueSearching = true;
        // Labels are searched from the front of the list, so where two labels overlap the earlier
        // one is taken.
        Iterator labelIterator = sourceLogicList.getLabels().iterator();
        while ( labelIterator.hasNext() && continueSearching )
        {
            Label label = (Label) labelIterator.next();
            // Example: bounds (10,10,20,20) grow to (6,6,28,28), so a point at (7,7) passes this
            // test but still needs label.contains to accept it.
            if ( containsWithMarginOfError( location, label.getBounds(), 4 ) )
            {

                if ( label.contains( location ) )
                {
                    addLabel( label, workingSelectionLord, changeFlag );
                    continueSearching = false;
                }
            }
        }
        return ! continueSearching;
    }

    private void selectLabels( Rectangle bounds, LogicList sourceLogicList, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        Iterator labelIterator = sourceLogicList.getLabels().iterator();
        while ( labelIterator.hasNext() )
        {
            Label label = (Label) labelIterator.next();
            // A label is added when its bounds meet the rectangle at all; it does not have to be
            // fully enclosed.
            if ( label.getBounds().intersects( bounds ) )
            {
                if ( label.getBounds().intersects( bounds ) )
                {
                    addLabel( label, workingSelectionLord, changeFlag );
                }
            }
        }
    }

    private boolean selectMicroblock( Point location, LogicList sourceLogicList, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        boolean continueSearching = true;
        // Microblocks are also searched first to last, unlike wires and figures.
        Iterator microblockIterator = sourceLogicList.getMicroblocks().iterator();
        while ( microblockIterator.hasNext() && continueSearching )
        {
            Microblock microblock = (Microblock) microblockIterator.next();
            // A margin of 0 makes this a plain bounds test: the point must fall inside the
            // microblock's own rectangle.
            if ( containsWithMarginOfError( location, microblock.getBounds(), 0 ) )
            {

                addMicroblock( microblock, workingSelectionLord, changeFlag );
                continueSearching = false;
            }
        }
        return ! continueSearching;
    }

    private void selectMicroblocks( Rectangle bounds, LogicList sourceLogicList, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        Iterator microblockIterator = sourceLogicList.getMicroblocks().iterator();
        while ( microblockIterator.hasNext() )
        {
            Microblock microblock = (Microblock) microblockIterator.next();
            // Any overlap between the microblock's bounds and the rectangle selects it.
            if ( microblock.getBounds().intersects( bounds ) )
            {
                addMicroblock( microblock, workingSelectionLord, changeFlag );
            }
        }
    }

    private boolean selectFigure( Point location, LogicList sourceLogicList, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        boolean continueSearching = true;

        /**
         * We want to select the top-most object, in the same order we draw them.
         */
        List figureList = sourceLogicList.getFigures();
        // Uses the same last-to-first order as selectWire, and passes 4 to isOnFigure.
        for ( int figureIndex = figureList.size() - 1; figureIndex >= 0 && continueSearching; figureIndex-- )
        {
            Figure figure = (Figure) figureList.get( figureIndex );
            if ( figure.isOnFigure( location, 4 ) )
            {
                addFigure( figure, workingSelectionLord, changeFlag );
                continueSearching = false;
            }
        }
        return ! continueSearching;
    }

    private void selectFigures( Rectangle bounds, LogicList sourceLogicList, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        Iterator figureIterator = sourceLogicList.getFigures().iterator();
        while ( figureIterator.hasNext() )
        {
            Figure figure = (Figure) figureIterator.next();
            // Figures go straight to figure.intersects, with no bounding-box test first.
            if ( figure.intersects( bounds ) )
            {
                addFigure( figure, workingSelectionLord, changeFlag );
            }
        }
    }

    public void addSelectionObserver( final SelectionObserver selectionObserver, final boolean inGreenEventThread )
    {
        // inGreenEventThread is passed to the overlord unchanged.
        observableOverlord.addObserver( selectionObserver, inGreenEventThread );
    }

    public void removeSelectionObserver( SelectionObserver selectionObserver )
    {
        observableOverlord.removeObserver( selectionObserver );
    }

    /**
     * Captures the list, lord and caller when constructed. The dirty region is also computed at
     * that moment, so the time of construction decides which selection the region covers.
     */
    private class SelectionChangedNotification implements ObserverNotification
    {
        private LogicList parentLogicList;
        public SelectionLord selectionLord;
        private Object changedBy;
        /**
         * Null when the lord's smallest rectangle is null; observers then receive a null region.
         */
        private RectangularDirtyRegion dirtyRegion;

        public SelectionChangedNotification( final LogicList parentLogicList, final SelectionLord selectionLord, final Object changedBy )
        {
            this.parentLogicList = parentLogicList;
            this.selectionLord = selectionLord;
            this.changedBy = changedBy;

            Rectangle rectangle = selectionLord.calculateSmallestRectangle( false );
            if ( rectangle != null )
            {
                // Translating and then growing turns (100,100,50,30) into (90,90,50,30) and then
                // (70,70,90,70), which reaches 30 past the left and top edges and 10 past the
                // right and bottom edges.
                rectangle.translate( -10, -10 );
                rectangle.grow( 20, 20 );
                dirtyRegion = new RectangularDirtyRegion( rectangle );
            }
        }

        public void notify( final Object notifiedObject )
        {
            // The cast holds because this overlord is private and addSelectionObserver only
            // accepts SelectionObserver instances.
            SelectionObserver observer = (SelectionObserver) notifiedObject;
            observer.selectionChanged( parentLogicList, selectionLord, changedBy, dirtyRegion );
        }
    }

    /**
     * A mutable holder passed through the add helpers so that one of several adds can record a
     * change; once set, it is never cleared.
     */
    private class ChangeFlag
    {
        private boolean selectionChanged = false;

        public boolean selectionChanged()
        {
            return selectionChanged;
        }

        public void setSelectionChanged()
        {
            this.selectionChanged = true;
        }
    }

    /**
     * Checks whether the point lies in the rectangle enlarged by marginOfError on every side.
     */
     private boolean containsWithMarginOfError(Point location, Rectangle rectangle, double marginOfError){
        // Example with margin 4: (10,10,20,20) becomes (6,6,28,28). The int casts truncate toward
        // zero, so a margin of 2.5 gives x 7 and width 25 for that rectangle.
        Rectangle largerRectangle = new Rectangle((int)(rectangle.x - marginOfError), (int)(rectangle.y - marginOfError),(int)(rectangle.width + (marginOfError*2)), (int)(rectangle.height + (marginOfError*2)));
        return largerRectangle.contains( location );
    }

    /**
     * Generates code to set up a test that simulates a selection.
     * Currently only generates code for rectangular selections.
     * Still ToDo: generate code for other selection events.
     */
    public void generateTestSetupCode( String foundationVariableName, String logicListVariableName, GeneratorInteraction interaction, LogicBlock parentLogicBlock )
    {
        int x1, y1, x2, y2;
        // Output is produced only when the last recorded selection is a rectangle; that check
        // comes before the point check.
        if ( lastRectangleSelectedForDebugPurposes != null )
        {
            x1 = lastRectangleSelectedForDebugPurposes.x;
            y1 = lastRectangleSelectedForDebugPurposes.y;
            // Converts width and height into the opposite corner: (10,20,30,40) gives the points
            // (10,20) and (40,60).
            x2 = x1 + lastRectangleSelectedForDebugPurposes.width;
            y2 = y1 + lastRectangleSelectedForDebugPurposes.height;

            String selectionString = "{0}.selectBySimulatingRectangularSelection( controlProgram, new Point( {1}, {2} ), new Point( {3}, {4} ) );";
            // The coordinates are converted with Integer.toString first so that MessageFormat
            // inserts them literally; given raw numbers, it would apply locale grouping, for
            // example writing 1234 as 1,234.
            Object[] arguments = { foundationVariableName, Integer.toString( x1 ), Integer.toString( y1 ), Integer.toString( x2 ), Integer.toString( y2 ) };
            // With the variable name foundation and the rectangle above, the result is
            // foundation.selectBySimulatingRectangularSelection( controlProgram, new Point( 10, 20
            // ), new Point( 40, 60 ) );
            selectionString = MessageFormat.format( selectionString, arguments );
            interaction.addString( selectionString );
        }
        else if ( lastPointSelectedForDebugPurposes != null )
        {
            // ToDo: add generation for point selection
        }
    }

    private void addMicroblock( Microblock microblock, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        // The contains check is skipped once the flag is set, because the flag can never be unset;
        // the add below runs regardless, even for a microblock that is already selected.
        if ( ! changeFlag.selectionChanged() )
        {
            if ( ! workingSelectionLord.getMicroblocks().contains( microblock ) )
            {
                changeFlag.setSelectionChanged();
            }
        }
        workingSelectionLord.addMicroblock( microblock );
    }

    private void addLabel( final Label label, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        if ( ! changeFlag.selectionChanged() )
        {
            if ( ! workingSelectionLord.getLabels().contains( label ) )
            {
                changeFlag.setSelectionChanged();
            }
        }
        workingSelectionLord.addLabel( label );
    }

    private void addWire( Wire wire, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        if ( !changeFlag.selectionChanged() )
        {
            if ( !workingSelectionLord.getWires().contains( wire ) )
            {
                changeFlag.setSelectionChanged();
            }
        }
        // Point selection stores no selection hint for the wire.
        workingSelectionLord.addWire( wire, null );
    }

    private void addWire( Wire wire, SelectionHint selectionHint, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        if ( !changeFlag.selectionChanged() )
        {
            if ( !workingSelectionLord.getWires().contains( wire ) )
            {
                changeFlag.setSelectionChanged();
            }
        }
        // Same change check as the other overload; only the hint handed to the lord differs.
        workingSelectionLord.addWire( wire, selectionHint );
    }

    private void addFigure( Figure figure, SelectionLord workingSelectionLord, ChangeFlag changeFlag )
    {
        if ( ! changeFlag.selectionChanged() )
        {
            if ( ! workingSelectionLord.getFigures().contains( figure ) )
            {
                changeFlag.setSelectionChanged();
            }
        }
        workingSelectionLord.addFigure( figure );
    }
}
