package com.callazo.green.builder.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.actuators.BacviewViewActuator;
import com.callazo.green.builder.foundation.actuators.CloseViewActuator;
import com.callazo.green.builder.foundation.actuators.NewViewActuator;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.actuators.SaveViewActuator;
import com.callazo.green.builder.foundation.actuators.UndoActuator;
import com.callazo.green.builder.foundation.actuators.control.AddBacviewControlActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.interaction.NewViewInteraction;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.bacview.BacviewCellPosition;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;
import com.callazo.green.builder.foundation.view.bacview.conditionals.ShowHideConditional;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BACview views: cells of a new view are given conditionals and a control is dropped on them
 * through the actuators the tool's BACview tool and tool box fire, behind the licence check
 * ({@link BuilderWiring}); the tool's resources are those of the installation.
 */
class BacviewViewBuilderTest
{
    @BeforeAll
    static void wire()
    {
        System.setProperty("root.dir", new File("install").getAbsolutePath());
        BuilderWiring.wireAsFoundationDoes(BacviewView2.class);
    }

    @AfterAll
    static void close()
    {
        Foundation.springContext.close();
    }

    private static <T> T actuator(Class<T> type)
    {
        return type.cast(BuilderWiring.actuators.getActuator(type));
    }

    private static BacviewView newView()
    {
        actuator(NewViewActuator.class).activate(BuilderWiring.interaction(NewViewInteraction.class, null, null));
        return (BacviewView) BuilderWiring.viewDirector.getActiveView();
    }

    /** A point inside the cell, in the view's coordinates, as a mouse press gives it. */
    private static Point cell(BacviewView view, int row, int column)
    {
        Point location = view.getActiveScreen().getCell(new BacviewCellPosition(row, column)).cellLocation;
        Point offset = view.getScreenOffset();
        return new Point(offset.x + location.x + 2, offset.y + location.y + 2);
    }

    /** Shift-selects the cells from one column to another and gives them a new conditional. */
    private Conditional condition(BacviewView view, int row, int from, int to, String expression)
    {
        BacviewViewActuator bacview = actuator(BacviewViewActuator.class);
        bacview.setCursorStart(cell(view, row, from), true, view, this);
        bacview.startShiftBlockSelect(view, this);
        for (int column = from; column < to; column++)
            bacview.moveCursorRight(view, this);
        bacview.stopShiftBlockSelect(view, this);
        ShowHideConditional conditional = new ShowHideConditional();
        conditional.setExpression(expression);
        conditional.setShowWhen(true);
        return bacview.addConditional(view, conditional, this);
    }

    /**
     * A six-cell number control dropped on two cells of one conditional and three of another
     * takes the conditional of the three on all its cells.
     */
    @Test
    void aDroppedControlTakesTheConditionalOfMostOfItsCells()
    {
        BacviewView view = newView();
        condition(view, 1, 0, 1, "occupied");
        Conditional most = condition(view, 1, 2, 4, "alarm");

        Control template = Foundation.springContext.getBean("ControlLibrarianDirector", ControlLibrarianDirector.class)
                .getControlLibrarian(view).getStyledControlInstance(BacviewNumberControl.class, view);
        DragHelper drag = view.getDragHelper(template);
        drag.update(cell(view, 1, 0));
        Control number = actuator(AddBacviewControlActuator.class).add(BacviewNumberControl.class, view, drag, this, cell(view, 1, 0));

        assertNotNull(number);
        for (int column = 0; column < 6; column++)
            assertSame(number, view.getActiveScreen().getCell(new BacviewCellPosition(1, column)).getControl());
        for (int column = 0; column < 6; column++)
            assertSame(most, view.getActiveScreen().getCell(new BacviewCellPosition(1, column)).getConditional(), "column " + column);
    }

    /**
     * Undoing a screen's rename leaves that screen, under its old name, the active screen of the
     * view, so what is typed next lands in the view.
     */
    @Test
    void undoingARenameKeepsTheScreenActive()
    {
        BacviewView view = newView();
        String name = view.getActiveScreen().getName();
        actuator(BacviewViewActuator.class).setScreenName(view, "ahu", view.getActiveScreen(), this);
        actuator(UndoActuator.class).actuate(view);

        assertNotNull(view.getScreen(name));
        assertSame(view.getScreen(name), view.getActiveScreen());
    }

    /** Turning the Exec B advanced screens off again takes all of their screens out of the view. */
    @Test
    void advancedScreensTurnedOffLeaveNoneOfTheirScreens()
    {
        BacviewView view = newView();
        view.setAdvancedScreensSetting(BacviewView.AdvancedScreensSetting.ExecB);
        assertNotNull(view.getScreen("SCHED"));
        view.setAdvancedScreensSetting(BacviewView.AdvancedScreensSetting.None);

        assertNull(view.getScreen("SCHED"));
    }

    /** A view set to the Exec 6 advanced screens is opened again with that setting. */
    @Test
    void advancedScreensSettingSurvivesSaveAndReopen(@TempDir Path dir)
    {
        BacviewView view = newView();
        view.setAdvancedScreensSetting(BacviewView.AdvancedScreensSetting.Exec6);
        File file = dir.resolve("ahu.bacview").toFile();
        assertTrue(actuator(SaveViewActuator.class).activate(
                BuilderWiring.interaction(SerializationDirector.SerializeOutInteraction.class, view, file)));
        actuator(CloseViewActuator.class).activate(null, null, false);
        // the tool's open dialog reads the view's properties
        SerializationDirector.SerializeInInteraction open = BuilderWiring.interaction(SerializationDirector.SerializeInInteraction.class, null, file);
        BacviewView reopened = (BacviewView) actuator(OpenViewActuator.class).activate((SerializationDirector.SerializeInInteraction) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SerializationDirector.SerializeInInteraction.class},
                (proxy, method, args) -> method.getName().equals("readAttachmentInfo") ? Boolean.TRUE : method.invoke(open, args)), BuilderWiring.languageInfo);

        assertEquals(BacviewView.AdvancedScreensSetting.Exec6, reopened.getAdvancedScreensSetting());
    }
}
