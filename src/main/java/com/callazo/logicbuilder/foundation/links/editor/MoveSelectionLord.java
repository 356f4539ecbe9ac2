package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.awt.Point;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of methods for identifying all items physically connected to a given set of items in a LogicDiagram.
 */
public class MoveSelectionLord {

  /**
   * Creates a new SelectionLord and adds all physically connected items to the passed in listToFindThingsConnectedTo
   * to the new SelectionLord.
   *
   * @param listToFindThingsConnectedTo The source list of items to find all physically connected items.
   * @return New Instance of the SelectionLord with all physically connected items added.
   */
  public static SelectionLord selectPhysicallyConnectedThings(SelectionLord listToFindThingsConnectedTo) {
    SelectionLord physicallyConnectedThings = new SelectionLord();
    // The result starts as a copy of the input, so the original selection is never modified and
    // every search below adds to the copy only.
    listToFindThingsConnectedTo.copyTo(physicallyConnectedThings);
    // Microblocks, wires and labels are read from the input, but their hints and membership are
    // checked against the growing copy, so items found by an earlier pass are not searched again
    // by a later pass.
    selectThingsConnectedToMicroblocks(listToFindThingsConnectedTo, physicallyConnectedThings);
    selectThingsConnectedToWires(listToFindThingsConnectedTo, physicallyConnectedThings);
    selectThingsConnectedToLabels(listToFindThingsConnectedTo, physicallyConnectedThings);
    return physicallyConnectedThings;
  }

  /**
   * Selects everything connected to each of the moved microblocks.
   *
   * @param movedItems                                      SelectionLord with the currently selected Items to move.
   * @param selectedItemsIncludingItemConnectedToMovedItems SelectionLord that receives all of the connected items.
   */
  private static void selectThingsConnectedToMicroblocks(SelectionLord movedItems, SelectionLord selectedItemsIncludingItemConnectedToMovedItems) {
    for (Microblock microblock : movedItems.getMicroblocks()) {
      selectThingsConnectedToMicroblock(microblock, selectedItemsIncludingItemConnectedToMovedItems);
    }
  }

  /**
   * Find all items that are connected to a given microblock, then select all items that can still be selected and
   * greedily tell them to find all things connected to themselves.
   *
   * @param microblock The microblock whose receptacles are followed.
   * @param selectedItemsIncludingItemConnectedToSelectedItems The selection that receives the connected items.
   */
  private static void selectThingsConnectedToMicroblock(Microblock microblock, SelectionLord selectedItemsIncludingItemConnectedToSelectedItems) {
    selectThingsConnectedToReceptacles(microblock.getInputReceptacles(), selectedItemsIncludingItemConnectedToSelectedItems);
    selectThingsConnectedToReceptacles(microblock.getOutputReceptacles(), selectedItemsIncludingItemConnectedToSelectedItems);
  }

  /**
   * Convenience method to select all things connected to the given list of receptacles.
   *
   * @param receptacles                                   The Receptacles to select all things connected to.
   * @param selectedItemsIncludingOtherConnectedItemsYet  The source list to add items connected to receptacles.
   */
  private static void selectThingsConnectedToReceptacles(List<Receptacle> receptacles, SelectionLord selectedItemsIncludingOtherConnectedItemsYet) {
    for (Receptacle receptacle: receptacles) {
      // An unconnected receptacle has no junction to follow; passing it on would end in the null
      // check of the junction method anyway.
      if(receptacle.getJunction() == null) {
        // Receptacle that does not have a junction connected to it, do nothing.
      } else {
        selectionThingsConnectedToJunction(receptacle.getJunction(), selectedItemsIncludingOtherConnectedItemsYet);
      }
    }
  }

  /**
   * For each of the wires that are completely selected (i.e. do not see a SelectionHint in the selected items)
   * then attempt to select all of the things connected to that wire.
   *
   * @param wireThatMayNeedToBeAdded  Wires should only be added if they are completely selected (i.e. do not see a selection hint in the SelectionLord selectionLord).
   * @param selectionLord  Source list for all selected items.
   */
  private static void selectThingsConnectedToWires(SelectionLord wireThatMayNeedToBeAdded, SelectionLord selectionLord) {
    Iterator iterator = wireThatMayNeedToBeAdded.getWires().iterator();
    while (iterator.hasNext()) {
      Wire wire = (Wire) iterator.next();
      SelectionHint hint = selectionLord.getWireHint(wire);
      // A wire carrying a hint is only partly selected, so its far end stays in place and nothing
      // beyond it is pulled into the move.
      if (hint == null) {
        selectThingsConnectedToWire(wire, selectionLord);
      } else {
        // SelectionHint exists.
      }
    }
  }

  /**
   * Convenience method to select all things connected to the given wire, but only if the wire is completely selected
   * (i.e. does not have a SelectionHint).
   *
   * @param wire  The wire obtain the junctions and select everything connected to it.
   * @param selectionLord    The source list for the selected items to modify.
   */
  private static void selectThingsConnectedToWire(Wire wire, SelectionLord selectionLord) {
    SelectionHint hint = selectionLord.getWireHint(wire);
    // The hint is checked again here because callers reach this method right after adding a wire,
    // and that wire may have just been given a hint.
    if (hint == null) {
      selectionThingsConnectedToJunctions(wire.getJunctions(), selectionLord);
    } else {
      // Hint exists for this wire.
    }
  }

  /**
   * For each junction within the Junction List, select all of the things connected to that junction.
   *
   * @param junctions    The list of junctions to select all things connected to.
   * @param selectionLord The source list for all selected items.
   */
  private static void selectionThingsConnectedToJunctions(List junctions, SelectionLord selectionLord) {
    // Null means the wire has no junctions, which is treated the same as an empty list.
    if (junctions == null) {
      return;
    } else {
      // Not null continue processing
    }

    Iterator junctionIterator = junctions.iterator();
    while (junctionIterator.hasNext()) {
      Junction junction = (Junction) junctionIterator.next();
      selectionThingsConnectedToJunction(junction, selectionLord);
    }
  }

  /**
   * For everything that connects onto this particular junction, check if the junction is a wire, label, or connected to
   * a receptacle on an existing microblock and add where necessary.  Note that for wires, if the selectedJointLocation
   * that was passed in via junction.getJunctionLocation() is *equal* to the first joint, then it means that the current
   * junction was created by selecting the first joint and vice versa.
   * <p/>
   * Wires and labels are added to the selection.  A microblock that is not yet selected is added as well, and the
   * receptacle junctions that belong to that microblock are then processed.
   *
   * @param junctionThatMayNeedToBeAdded  Any junctions connected to the current collection of SelectionLord
   * @param existingSelection   Collection of currently selected items.
   */
  private static void selectionThingsConnectedToJunction(Junction junctionThatMayNeedToBeAdded, SelectionLord existingSelection) {
    // Labels and receptacles may have no junction, so null is expected here and simply ends the
    // search.
    if (junctionThatMayNeedToBeAdded == null) {
      return;
    } else {
      //OK to continue processing
    }

    Iterator junctionContainerIterator = junctionThatMayNeedToBeAdded.getJunctionContainers().iterator();

    while (junctionContainerIterator.hasNext()) {
      JunctionContainer junctionContainer = (JunctionContainer) junctionContainerIterator.next();
      if (junctionContainer instanceof Wire) {
        addWireToSelection(junctionThatMayNeedToBeAdded.getJunctionLocation(), (Wire) junctionContainer, existingSelection);
      } else if (junctionContainer instanceof Label) {
        existingSelection.addLabel((Label) junctionContainer);
      } else if (junctionContainer instanceof Receptacle) {

        Microblock microblock = ((Receptacle) junctionContainer).getMicroblock();
        // Checking membership before adding is what stops the recursion: two microblocks wired to
        // each other would otherwise visit each other forever.
        if (existingSelection.contains(microblock)) {
          //No need to find anything that is connected to the microblock because it is already in the selecion list.
        } else {
          //Doesn't contain the microblock, add the microblock to the selection list and select everything connected to that microblock
          existingSelection.addMicroblock(microblock);
          // Recursion depth grows with the length of a connected chain of microblocks, so a very
          // large connected diagram means a deep call stack.
          selectThingsConnectedToMicroblock(microblock, existingSelection);
        }
      } else {
        //Unknown junction container...
      }
    }

  }

  /**
   * Adds a wire reached through the junction at selectedJointLocation, or upgrades it to fully
   * selected. A wire reached from both ends loses its hint and becomes fully selected. For
   * example, a hint on the first joint plus a junction at the last joint makes the whole wire
   * move.
   */
  private static void addWireToSelection(Point selectedJointLocation, Wire wireToAdd, SelectionLord selectionsWireMayBeAddedTo) {
    if (selectionsWireMayBeAddedTo.contains(wireToAdd)) {
      //Contains the wire.  Must check if wire was fully selected before and if not, then see if we should promote
      //it to fully selected now.
      SelectionHint existingHint = selectionsWireMayBeAddedTo.getWireHint(wireToAdd);
      if (existingHint == null) {
        //Fully selected already, do not need to add!
        return;
      } else {
        //Not fully selected, lets check if the selected joint location matches what is expected for the wire to be fully selected
        if (existingHint.isFirstJointSelected()) {
          // Only the end opposite the hinted one can complete the wire; reaching the same end
          // again changes nothing.
          if (wireToAdd.getLastJoint().equals(selectedJointLocation)) {
            //Remove the selection hint, making it a fully selected wire now
            selectionsWireMayBeAddedTo.removeWireHint(wireToAdd);

            //It turns out that this is now a fully selected wire, hence, we must now select everything that it is connected
            //to.
            selectThingsConnectedToWire(wireToAdd, selectionsWireMayBeAddedTo);
          } else {
            //The junction is not at the last joint, so the wire stays partially selected.
          }
        }
        else {
          //Last joint was selected; the wire becomes fully selected only if this junction is at the first joint.
          if (wireToAdd.getFirstJoint().equals(selectedJointLocation)) {
            //Remove the selection hint, making it a fully selected wire now
            selectionsWireMayBeAddedTo.removeWireHint(wireToAdd);

            //It turns out that this is now a fully selected wire, hence, we must now select everything that it is connected
            //to.
            selectThingsConnectedToWire(wireToAdd, selectionsWireMayBeAddedTo);
          } else {
            //The junction is not at the first joint, so the wire stays partially selected.
          }
        }

      }
    } else {
      //Doesn't contain the wire yet.  Need to add the wire and potentially (if partially selected) add its selection hint.
      SelectionHint createdHint = wireToAdd.createSelectionHint(selectedJointLocation);
      // The hint created here may be null, in which case the wire counts as fully selected
      // straight away.
      selectionsWireMayBeAddedTo.addWire(wireToAdd, createdHint);

      //Select everything that the wire is connected to.
      selectThingsConnectedToWire(wireToAdd, selectionsWireMayBeAddedTo);
    }
  }

  private static void selectThingsConnectedToLabels(SelectionLord labelsThatMayNeedToBeSelected, SelectionLord selectionsIncludingOtherObjects) {
    Iterator iterator = labelsThatMayNeedToBeSelected.getLabels().iterator();
    while (iterator.hasNext()) {
      Label currentLabel = (Label) iterator.next();
      selectionThingsConnectedToJunction(currentLabel.getJunction(), selectionsIncludingOtherObjects);
    }
  }

  /**
   * Returns true when at least one hint was removed, meaning the caller has to search again from
   * those now fully selected wires.
   */
  private static boolean adjustSelectionHintIfConnectedToMovedItemsBeyondCurrentHint(SelectionLord itemsBeingMoved, SelectionLord selectedItemsIncludingItemConnectedToMovedItems) {
    boolean needToSelectItemsConnectedToSelectionHint = false;
    Iterator iterator = itemsBeingMoved.getWires().iterator();
    while (iterator.hasNext()) {
      Wire currentWire = (Wire) iterator.next();
      SelectionHint hint = selectedItemsIncludingItemConnectedToMovedItems.getWireHint(currentWire);
      if (hint != null) {
        //This wire is partially selected.  Need to check if the wire has moved items outside of the first or last joint
        //of the hint -- if it is, it needs to be fully selected and the hint has to be removed
        if (hasMovedItemsOutsideOfHint(currentWire, hint, selectedItemsIncludingItemConnectedToMovedItems)) {
          //Remove the wire hint.
          selectedItemsIncludingItemConnectedToMovedItems.removeWireHint(currentWire);
          needToSelectItemsConnectedToSelectionHint = true;
        } else {
          //It has no items that are connected other than the hint, so the wire should not be fully selected.
        }
      } else {
        //Didn't have a Selection Hint, therefore wire is already fully selected.
      }
    }

    return needToSelectItemsConnectedToSelectionHint;
  }

  private static boolean hasMovedItemsOutsideOfHint(Wire wire, SelectionHint hint, SelectionLord selectedItems) {
    for (Junction currentJunction : wire.getJunctions()) {
      // Junctions already listed in the hint are skipped, so only connections beyond the hinted
      // part can promote the wire.
      if (!hint.getJunctions().contains(currentJunction) && isWireConnectedToSomethingInSelectionLord(wire, currentJunction, selectedItems)) {
        return true;
      } else {
        //Junction is already in the hint or not connected to a selected item, continue...
      }
    }

    return false;
  }

  private static boolean isWireConnectedToSomethingInSelectionLord(Wire wire, Junction junction, SelectionLord selectedItems) {
    for (JunctionContainer junctionContainer : junction.getJunctionContainers()) {
      // The wire itself is excluded, since it always sits in its own junction's container list and
      // is already selected.
      if (junctionContainer != wire && selectedItems.contains(junctionContainer)) {
        return true;
      } else {
        //Not something that we care about in the SelectionLord (either the original wire or an item that isn't selected).
      }
    }
    return false;
  }
}
