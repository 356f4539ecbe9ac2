/*
 * LogicBlock bundles a logic list, selection state, an edit-order list and a set of program meta
 * microblocks. Painting, test setup generation and microblock lookup by name or ID are forwarded
 * to the logic list. findLogicBlock searches this block's own list first, then each multiblock's
 * inner logic block, and returns the first block that holds the microblock. The first two
 * constructors build fresh, empty parts; the third adopts the caller's parts as they are.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A LogicBlock contains a LogicList, a SelectionLord, an edit order and the program meta microblocks.  Since a multiblock's
 * contained logic is itself a logic block, lookups such as findLogicBlock recurse through the nested multiblocks.
 */
public class LogicBlock implements TestSetupGenerator, Paintable, EditOrderContainer {

   private LogicList logicList;
   private SelectionLord selectionLord;
   private List<Microblock> editOrder;
   private ControlProgramMetaMicroblocks programMetaMicroblocks;

   /**
    * Builds an empty block whose selection state paints through the given painter.
    */
   public LogicBlock(SelectionLord.SelectionPainter selectionPainter) {
      logicList = new LogicListInstance();
      selectionLord = new SelectionLord(selectionPainter);
      editOrder = new ArrayList<Microblock>();
      programMetaMicroblocks = new ControlProgramMetaMicroblocks();
   }

   public LogicBlock() {
      logicList = new LogicListInstance();
      selectionLord = new SelectionLord();
      editOrder = new ArrayList<Microblock>();
      programMetaMicroblocks = new ControlProgramMetaMicroblocks();
   }

   /**
    * The fields take the given objects directly with no check or copy, so the caller and this
    * block share the same list and edit order.
    */
   public LogicBlock(LogicList logicList, SelectionLord selectionLord, List<Microblock> editOrder, ControlProgramMetaMicroblocks programMetaMicroblocks) {
      this.logicList = logicList;
      this.selectionLord = selectionLord;
      this.editOrder = editOrder;
      this.programMetaMicroblocks = programMetaMicroblocks;
   }

   public LogicList getLogicList() {
      return logicList;
   }

   public SelectionLord getSelectionLord() {
      return selectionLord;
   }

   public void paint(Graphics2D graphics2D, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
      logicList.paint(graphics2D, zoomFactor, dirtyRegion, valueSetIdentifier);
   }

   /**
    * Paints the elements in list order; the raw List lets any element in, so one that is not a
    * Paintable fails with ClassCastException at the cast.
    */
   public static void paintPaintables(List paintables, Graphics2D graphics2D, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
      for (Object paintable1 : paintables) {
         Paintable paintable = (Paintable)paintable1;
         paintable.paint(graphics2D, zoomFactor, dirtyRegion, valueSetIdentifier);
      }
   }

   /**
    * Delegates test setup code generation to the contained logic list.
    */
   public void generateTestSetupCode(String testFoundationName, String logicBlockName, GeneratorInteraction interaction, LogicBlock parentLogicBlock) {
      logicList.generateTestSetupCode(testFoundationName, logicBlockName, interaction, parentLogicBlock);
   }

   /**
    * Returns the live list, so a caller's additions or removals change this block's edit order.
    */
   public List<Microblock> getEditOrder() {
      return editOrder;
   }

   public Microblock getMicroblock(String referenceName) {
      return logicList.getMicroblock(referenceName);
   }

   /**
    * Like the name lookup, this method asks only this block's logic list; it does no multiblock
    * recursion of its own, unlike findLogicBlock.
    */
   public Microblock getMicroblock(long unqiueID) {
      return logicList.getMicroblock(unqiueID);
   }

   public LogicBlock findLogicBlock(Microblock microblock) {
      // The own list is checked first, so a match here is returned before any nested block is
      // searched.
      if (logicList.contains(microblock)) {
         return this;
      }

      // Depth-first: each multiblock's inner block, including its own nested multiblocks, is
      // searched fully before the next multiblock is tried. If the microblock sits in the block of
      // M2 nested inside M1, the recursion through M1 returns M2's block.
      Iterator<Multiblock> multiblockIterator = logicList.getMultiblocks().iterator();
      while (multiblockIterator.hasNext()) {
         Multiblock multiblock = multiblockIterator.next();
         LogicBlock logicBlock = multiblock.getLogicBlock().findLogicBlock(microblock);
         if (logicBlock != null) {
            return logicBlock;
         }
      }
      // Reached only when neither this list nor any nested block contains the microblock.
      return null;
   }

   public ControlProgramMetaMicroblocks getProgramMetaMicroblocks() {
      return programMetaMicroblocks;
   }
}
