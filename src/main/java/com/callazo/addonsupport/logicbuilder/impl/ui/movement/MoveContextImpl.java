/*
 * Holds the state of one add-on move: the wrapped control program, the point where the moved items
 * end up, the items to move, and the callbacks that complete or cancel the move. The items list is
 * copied when set. The point starts from the bounds until setPoint replaces it with the final
 * location.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.movement;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgram;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;
import com.callazo.addonsupport.logicbuilder.ui.movement.MoveContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class MoveContextImpl implements MoveContext {
    ControlProgramImpl controlProgram;
    Point point;
    List<LogicItem> logicItems = new ArrayList<>();
    Consumer<MoveContext> completer;
    Consumer<MoveContext> canceler;

    public MoveContextImpl(@NotNull ControlProgramImpl controlProgram, @NotNull Consumer<MoveContext> completer, @NotNull Consumer<MoveContext> canceler) {
        this.controlProgram = controlProgram;
        Rectangle rectangle = controlProgram.getBounds();
        // Takes x and height, not y plus height: bounds at (10, 20) of size 100 by 50 give (10,
        // 50).
        point = new Point(rectangle.x, rectangle.height); //set this to the lower left corner.
        this.completer = completer;
        this.canceler = canceler;
    }

    @NotNull
    @Override
    public ControlProgram getControlProgram() {
        return controlProgram;
    }

    @NotNull
    @Override
    public Point getPoint() {
        return point;
    }

    public void setPoint(@NotNull Point point) {
        this.point = point;
    }

    @NotNull
    public List<LogicItem> getLogicItems() {
        // Returns the held list itself, not a copy.
        return logicItems;
    }

    @Override
    public void setItemsToMove(@NotNull List<LogicItem> logicItems) {
        // The list is copied so later changes to the caller's list do not change which items are
        // moved.
        this.logicItems = new ArrayList<>(logicItems);
    }

    public void cancel() {
        // Each call runs the callback again; guarding against repeats is left to the caller.
        canceler.accept(this);
    }

    public void complete() {
        completer.accept(this);
    }
}
