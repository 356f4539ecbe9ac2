/*
 * Gives a table control a property-editor panel whose only content is a button that hands the
 * control to a separate custom editor. load stores the control and its view, initialize builds the
 * button once, and the button's listener passes whatever load last stored to the
 * CustomControlEditorDirector. The panel keeps no edits of its own, so save and valuesChanged do
 * nothing.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table;

import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TableControlEditor extends BasicEditorAbstract {

    private JButton editTableButton;
    private TableControl tableControl;
    private View view;

    /**
     * Set once by the constructor; it receives the control and the view each time the button is
     * pressed.
     */
    private CustomControlEditorDirector customControlEditorDirector;

    public TableControlEditor( LanguageInfo languageInfo, CustomControlEditorDirector customControlEditorDirector ) {
        super( languageInfo );
        this.customControlEditorDirector = customControlEditorDirector;
    }

    public void initialize()
    {
        // Repeated calls do nothing after the first, so only one button panel is ever added.
        if (!isInitialized())
        {
            setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
            build( getLanguageInfo() );
            setInitialized();
        }
    }

    public JComponent getInterface()
    {
        return this;
    }

    private void build( LanguageInfo languageInfo ) {
        editTableButton = new JButton( languageInfo.getText( "table-editor.push-to-edit" ) );

        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // Zero width and 5 pixels high; inside the FlowLayout it sits beside the button rather
        // than above it.
        panel.add( Box.createRigidArea(new Dimension(0, 5 )));
        panel.add( editTableButton );

        add( panel );

        editTableButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // The fields are read when the button is pressed, so this uses whatever load most
                // recently stored; before any load both are still null.
                customControlEditorDirector.edit( tableControl, view );
            }
        });
    }

    @Override
    public Class getEditClass()
    {
        // load casts its argument to this same type.
        return TableControl.class;
    }

    /**
     * This method is called when values have been changed within the editor.
     */
    public void valuesChanged( Object source ) {
        // Nothing
    }

    /**
     * <p> Performs saving the editor
     */
    public void save() {
        // Nothing
    }

    /**
     * Loads the table control and the view it belongs to.
     */
    public boolean load( Object editClass, View view, BasicEditor rootEditor) {
        // The cast throws ClassCastException if anything other than a TableControl is passed;
        // otherwise the method always returns true.
        tableControl = ( TableControl ) editClass;
        this.view = view;
        return true;
    }

    @Override
    public Object getEditedObject() {
        return tableControl;
    }
}
