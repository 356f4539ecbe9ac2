/*
 * Shuts down the application or closes its control programs, asking the user about unsaved work
 * along the way. exit first logs the attempt and refuses to proceed while the application is
 * blocked. It then builds a CloseAllInteraction that supplies Swing dialogs for confirming each
 * close and for saving programs that have no known file. ApplicationResgistrar decides the path:
 * either the foundation shuts down completely, optionally flagged for restart, or all programs are
 * closed and the window is hidden if that succeeds. Both paths run on a SwingWorker.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.ApplicationResgistrar;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingCloseInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSerializeOutUnknownInteraction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

/**
 * Prompts the user to save changes, if needed, then closes all open control programs.
 */
@SuppressWarnings("serial")
public class ExitApplicationAction extends InternationalizedAbstractAction {
	
	//
	// Injected Dependencies
	//
	
    private JFrame parent;
    
    /**
     * Supplies the blocked state, the file logger and the owner window for save dialogs, plus the
     * hide and restart-on-exit operations.
     */
    private Application application;
    
    private Foundation foundation;
    
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    
    private InternationalizationLord internationalizationLord;
    
    private FileChooserAssistant fileChooserAssistant;
    
    private ControlProgramLord controlProgramLord;
    
    //
    // Members
    //
    
    private LogicBuilderFileChooser chooser;
    
  //
    // Constructor
    //

    public ExitApplicationAction(JFrame parent, Application application, Foundation foundation, ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord internationalizationLord, FileChooserAssistant fileChooserAssistant, ControlProgramLord controlProgramLord) {
        
    	// Unlike the other actions, this one also passes a resource key for an accelerator.
    	super(internationalizationLord.getCurrentApplicationLanguageInfo(), "exit", "resources/toolbar/empty.gif", "exit-mnemonic", null, "exit-accelerator");
        
    	this.parent = parent;
        this.application = application;
        this.foundation = foundation;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;
        this.fileChooserAssistant = fileChooserAssistant;
        this.controlProgramLord = controlProgramLord;
        
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The menu command never requests a restart; a caller that wants one calls exit(true)
        // directly.
        exit(false);
    }

    public void exit(boolean restart) {

        Utility.logMessage(application.getFoundation().getFileLogger(), "Attempting to shut down");
        
        // While the application is blocked, the request is logged and dropped: nothing is closed
        // and no prompt appears.
        if (application.isBlocked()) {
            Utility.logMessage(application.getFoundation().getFileLogger(), "Not shutting down - busy");
            
        	return;
        }
        
        CloseControlProgramService.CloseAllInteraction closeAllInteraction = new CloseControlProgramService.CloseAllInteraction() {
        
        	// Each call returns a new Swing close interaction, built with the end user's name and
        	// the current application language.
        	public CloseControlProgramService.CloseInteraction getCloseInteraction() {
                return new SwingCloseInteraction(parent, foundation.getApplicationContext().getEndUserName(), controlProgramViewInfoLord, internationalizationLord.getCurrentApplicationLanguageInfo());
            }

            public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(ControlProgram controlProgram) {
                
            	// Makes the program about to be saved the current one in the view before its save
            	// interaction is built.
            	controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
            	
                // The chooser is created at most once per action, for the Source file type, and is
                // reused for every program and every later exit attempt.
                if (chooser == null) {
                    chooser = new LogicBuilderFileChooser(FileTypeConstants.Source, internationalizationLord.getCurrentApplicationLanguageInfo(), fileChooserAssistant);
                }

                return new SwingSerializeOutUnknownInteraction(application, internationalizationLord.getCurrentApplicationLanguageInfo(), false, chooser, controlProgramLord, controlProgram, true);
            }
        };
        
        // Asks the registrar whether the whole application should exit; if not, only the control
        // programs are closed and the window is hidden.
        if (ApplicationResgistrar.shouldExit(ApplicationResgistrar.Application.LOGICBUILDER)) {
            // The restart flag is applied only on this full-exit path, and it is set before the
            // shutdown work starts.
            if (restart) {
                application.setRestartOnExit();
            }
            // Shutdown runs on a SwingWorker so the event dispatch thread stays free. The worker's
            // result is null and get() is not called, so an exception thrown inside is held by the
            // worker rather than reported here.
            SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

                @Override
                protected Object doInBackground() throws Exception {

                	foundation.shutdown(closeAllInteraction, internationalizationLord);
                    return null;
                }

            };
            worker.execute();
        } else {
            SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

                @Override
                protected Object doInBackground() throws Exception {
                	
                	ServiceDirector serviceDirector = foundation.getServiceDirector();
                	
                	// The close service is fetched from the service director by its class each
                	// time this branch runs.
                	CloseControlProgramService closeControlProgramService = serviceDirector.getService(CloseControlProgramService.class);
                	
                    // The window is hidden only when closeAll returns true; on false it stays
                    // visible.
                    if (closeControlProgramService.closeAll(closeAllInteraction, internationalizationLord)) {
                        
                    	application.hide();
                    }

                    return null;
                }

            };
            worker.execute();
        }
    }
}
