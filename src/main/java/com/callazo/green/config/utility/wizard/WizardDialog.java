/*
 * A modal or modeless dialog that hosts a wizard driven by a StepManager, routing Escape and, when
 * asked, the window close box to the manager's cancel logic. showDialog returns the code passed to
 * close, which the manager calls with OK or CANCEL. A glass pane can block input while work runs.
 */
package com.callazo.green.config.utility.wizard;

import com.callazo.green.common.ui.BlockingGlassPane;
import com.callazo.green.common.ui.BlockingParent;

import java.awt.Dialog;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class WizardDialog extends JDialog implements BlockingParent
{
    protected StepManager stepManager = null;
    protected Window parentFrame;
    /**
     * Starts as CANCEL, so a dialog hidden without a call to close reports cancel.
     */
    protected int returnValue = CANCEL;
    private BlockingGlassPane blockingGlassPane;

    public static final int OK = 1;
    public static final int CANCEL = 2;

    public WizardDialog(Window parent, Dialog.ModalityType modalityType, final StepManager stepManager, boolean closeBoxEqualsCancel)
    {
        super(parent, modalityType);

        this.stepManager = stepManager;
        parentFrame = parent;
        // The close box does nothing by itself; it acts only if closeBoxEqualsCancel adds the
        // listener below.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        equateEscapeWithCancel();
        if(closeBoxEqualsCancel)
        {
        	equateCloseBoxWithCancel();
        }
        
        blockingGlassPane = new BlockingGlassPane(false);
    	setGlassPane(blockingGlassPane);
    }

    private void equateEscapeWithCancel()
    {
        JRootPane rootPane = getRootPane();
        rootPane.registerKeyboardAction(new ActionListener(){ 
        public void actionPerformed(ActionEvent actionEvent) 
            { 
                stepManager.goCancel(); 
            }
        }, 
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    private void equateCloseBoxWithCancel()
    {
    	this.addWindowListener(new WindowAdapter() { 
            public void windowClosing(WindowEvent event) 
            { 
            	stepManager.goCancel(); 
            } 
        }); 
    }

    public int showDialog()
    {
        setLocationRelativeTo(parentFrame);
        // For a modal dialog this blocks until close hides it, then returns the stored code; a
        // modeless dialog returns the current value, CANCEL at first, straight away.
        setVisible(true);
        return returnValue;
    }

    public void close(int returnValue)
    {
        this.returnValue = returnValue;
        setVisible(false);
        dispose();
    }

    public Window getWindow()
    {
        return this;
    }

	public Image getIconImage()
	{
		return null;
	}

	public void block(boolean block)
	{
		blockingGlassPane.block(block);
	}
}
