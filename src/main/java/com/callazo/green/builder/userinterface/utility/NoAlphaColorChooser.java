package com.callazo.green.builder.userinterface.utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * Shows a modal Swing color chooser and reports the result back through a ColorPicker.
 */
public class NoAlphaColorChooser {


    /**
     * Blocks until the modal dialog closes, and calls changeColor only when OK was pressed, never
     * on cancel or when the window is closed.
     */
    public static void launchColorChooser(Component component, ColorPicker colorPickerPanel) {
        JColorChooser colorChooser = new JColorChooser( colorPickerPanel.getCurrentColor());
        hideTransparencyControls(colorChooser);

        JDialog colorChooserDialog = JColorChooser.createDialog(component, colorPickerPanel.getTitle(), true, colorChooser, okButtonListener, cancelButtonListener);
        // Reset before showing, so a value left from an earlier dialog cannot count as OK when
        // this one is closed by the window frame.
        dialogResponse = -1;
        colorChooserDialog.setVisible(true);

        // Only the OK listener sets OK_OPTION; closing the window leaves -1 and discards the
        // choice.
        if(dialogResponse == JOptionPane.OK_OPTION)
        {
            Color color = colorChooser.getColor();
            int alpha = color.getAlpha();
            if (color != null) {
                colorPickerPanel.changeColor(color);
            }
        }
    }

    /**
     * Shared static state, so only one dialog can be handled correctly at a time; a second
     * concurrent chooser would overwrite the result.
     */
    private static int dialogResponse = -1; //none, means it closed some other way

    private static ActionListener okButtonListener = new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            dialogResponse = JOptionPane.OK_OPTION;
                                        }
                                    };

    private static ActionListener cancelButtonListener = new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            dialogResponse = JOptionPane.CANCEL_OPTION;
                                        }
                                    };




    /*
    This method will look at every chooser panel in the JColorChooser.
    From each one it reads the inner panel's spinners, and attempts to hide the alpha spinner.
    This is done by reflecting data from inside the swing class.

    The alpha spinner is at index 3 of the array, except for the last panel (CMYK), where it is at index 4.
     */
    public static void hideTransparencyControls( JColorChooser colorChooser ) {

        // Runs once per panel; any panel whose internals differ is skipped by the catch below
        // without affecting the rest.
        AbstractColorChooserPanel[] colorPanels = colorChooser.getChooserPanels();
        for( int index=0; index<colorPanels.length; ++index )
        {
            AbstractColorChooserPanel cp = colorPanels[index];
            try {
                // Reaches private Swing fields named "panel" and "spinners" through reflection; if
                // they are absent, an exception is thrown and this panel is left unchanged.
                Field panelField = cp.getClass().getDeclaredField( "panel" ) ;
                panelField.setAccessible( true );
                Object colorPanel = panelField.get( cp );
                Field spinnersArrayField = colorPanel.getClass().getDeclaredField( "spinners" ) ;
                spinnersArrayField.setAccessible( true );
                Object sliders = spinnersArrayField.get( colorPanel );
                // Assumes the CMYK panel is last in the array; reordering or adding chooser panels
                // would hide the wrong spinner.
                int indexOfAlphaSliderLocation = (index==colorPanels.length-1 ? IndexOfAlphaValueSliderForCMYK : IndexOfAlphaValueSliderStandard );
                Object transparencySlider = Array.get( sliders, indexOfAlphaSliderLocation );

                Method setVisible = transparencySlider.getClass().getDeclaredMethod("setVisible", boolean.class);
                setVisible.setAccessible( true );
                setVisible.invoke(transparencySlider, false);

            }
            catch( Throwable e )
            {
                //If anything failed, it is no loss. Should those JavaColor functions change this won't work.
                //but nothing else should break.
            }
        }
    }

    static private int IndexOfAlphaValueSliderStandard = 3;

    static private int IndexOfAlphaValueSliderForCMYK = 4;
}
