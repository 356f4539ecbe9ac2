/*
 * Builds a microblock definition editor on the library's m$integ definition, gives it one compiled
 * property that has both a compiler operation and a hint, and shows it in a compiled properties
 * tab pane. The pane is created on the event thread, and the editor then reaches it through the
 * current-editor observable. The test then selects children of the property's tree node and
 * presses the remove button. After each removal it checks that the editor lost what that child
 * showed.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.EditorCompiledProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The compiled properties tab on the library's m$integ definition (behind the licence check), with
 * one compiled property that has a compiler operation and a hint: the remove button removes what
 * the selected child of the property shows.
 */
class CompiledPropertiesTabPaneTest
{
    @Test
    void removingAChildOfACompiledPropertyRemovesWhatItShows() throws Exception
    {
        // Supplies both the root librarian (through foundation) and the lord whose current
        // application language the panes and value set identifier use.
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        Librarian librarian = logic.foundation.getRootLibrarian();
        MicroblockDefinitionEditor editor = MicroblockDefinitionEditorService.editDefinition(e -> { }, (MicroblockDefinition) librarian.getDefinition("m$integ"), librarian, true,
                new MicroblockDefinitionEditorService.ValidationOptions(), null, List.of(),
                new ValueSetIdentifierLord(logic.lord, logic.lord.getCurrentApplicationLanguageInfo()).getDefaultValueSetIdentifier());
        // The compiled property is built on the first child of the definition's default
        // properties; its two lambdas always answer "value" and true.
        EditorCompiledProperty compiled = editor.addCompiledProperty((name, attributeNames, property) -> "value", info -> true,
                (ImmutableProperty) ((Property) editor.getDefaultProperties()).getChildren().get(0));
        // Setting both an operation and a hint gives the property's node three children in the
        // order the comment further down gives: path, operation, hint.
        compiled.setCompilerOperation(CompiledFormatConstants.REVERSE_BIT_TO_BOOLEAN);
        compiled.addHint(hint -> "a hint");
        CurrentMicroblockDefinitionEditorObserverable current = new CurrentMicroblockDefinitionEditorObserverable(null);
        AtomicReference<CompiledPropertiesTabPane> pane = new AtomicReference<>();
        // The pane and its properties pane are created on the event thread; the AtomicReference
        // carries the pane out of the lambda.
        EventQueue.invokeAndWait(() -> pane.set(new CompiledPropertiesTabPane(null, current, logic.lord.getCurrentApplicationLanguageInfo(), null, false, true,
                new PropertiesPane(null, current, logic.lord.getCurrentApplicationLanguageInfo(), null, null, false))));
        current.setCurrentMicroblockDefinitionEditor(editor);

        removeChild(pane.get(), 1); // children: path, operation, hint
        // Removing index 1 takes the operation only; the hint must survive.
        assertNull(compiled.getEditorCompilerOperation());
        assertEquals("a hint", compiled.getHint());
        // With the operation gone the hint moves up to index 1.
        removeChild(pane.get(), 1); // children: path, hint
        assertNull(compiled.getHint());
    }

    /**
     * Selects the child of the first compiled property at the index and presses the remove button.
     */
    private static void removeChild(CompiledPropertiesTabPane pane, int index) throws Exception
    {
        // Waits until every event already queued has run, so the tree reflects the editor that was
        // just set before a node is picked.
        EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> {
            // Uses the first JTree found in the pane's component tree.
            JTree tree = findAll((Container) pane.getComponent(), JTree.class).get(0);
            // The root's first child is the first compiled property, and index picks one of that
            // property's children.
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0).getChildAt(index);
            tree.setSelectionPath(new TreePath(child.getPath()));
            // The remove button is found by its tooltip text, so changing that text would leave
            // nothing clicked; every button with that tooltip is clicked.
            for (AbstractButton button : findAll((Container) pane.getComponent(), AbstractButton.class))
                if ("Remove the selected compiled property".equals(button.getToolTipText()))
                    button.doClick();
        });
        // Lets the events queued by the click run before the caller checks the editor.
        EventQueue.invokeAndWait(() -> { });
    }

    /**
     * Collects every component of the type below the container, depth-first in child order,
     * without the container itself.
     */
    private static <T> List<T> findAll(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(findAll((Container) component, type));
        }
        return found;
    }
}
