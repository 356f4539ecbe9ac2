/*
 * Opens the simulator for the control program shown in the current view. The constructor stores
 * the shared editor services and builds a pool that makes SimulatorUI dialogs from them. On each
 * action the code checks that there is a view, a program and at least one microblock. It then
 * makes a fresh progress dialog and takes a simulator from the pool. A SwingWorker then shows the
 * progress dialog, initializes the simulator, closes the progress dialog and shows the simulator
 * only if initialization reported success. The progressDialog and dialog fields are overwritten on
 * every run, so the worker uses final local copies.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.PoolManager;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.ApplicationIconUtility;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.validation.ValidationObservable;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulatorUI;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.SwingUtilities;

public class SimulateAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
  // P R I V A T E   D A T A ////////////////////////////////////////////////
  private BlockingParent blockingParent;
  private InternationalizationLord internationalizationLord;
  private ServiceDirector serviceDirector;
  private ControlProgramViewInfoLord controlProgramViewInfoLord;
  private FrameParentHTMLViewer mainFrameParentHTMLViewer;
  private FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer;
  private ControlProgramLord controlProgramLord;
  private SimulatorUI dialog;
  private PoolManager poolMan;
  private ProgressDialog progressDialog;
  private ChoicesFilterLord choicesFilterLord;
  private EditorInteraction interaction;
  private PropertyEditorLord propertyEditorLord;
  private ExternalPopupAssistant externalPopupAssistant;
  private ValidationObservable validationObservable;
  private ApplicationIconUtility applicationIconUtility;

  // C O N S T R U C T O R /////////////////////////////////////////////////
  public SimulateAction(BlockingParent blockingParent, EditorInteraction interaction, InternationalizationLord internationalizationLord, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord, ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer frameParentHTMLViewer, FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer, PropertyEditorLord propertyEditorLord, ExternalPopupAssistant externalPopupAssistant, ValidationObservable validationObservable, ApplicationIconUtility applicationIconUtility)
  {
    // The label, icon, mnemonic and tooltip keys are resolved against the application language at
    // construction time, while actionPerformed later uses the view's current language for the
    // progress texts.
    super(internationalizationLord.getCurrentApplicationLanguageInfo(), "menu-simulate", "run.png", "simulate-mnemonic", "simulator-tooltip", null);
    this.fieldHelpFrameParentHTMLViewer = fieldHelpFrameParentHTMLViewer;
    this.blockingParent = blockingParent;
    this.interaction = interaction;
    this.internationalizationLord = internationalizationLord;
    this.controlProgramLord = controlProgramLord;
    this.serviceDirector = serviceDirector;
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    this.choicesFilterLord = choicesFilterLord;
    this.mainFrameParentHTMLViewer = frameParentHTMLViewer;
    this.propertyEditorLord = propertyEditorLord;
    this.externalPopupAssistant = externalPopupAssistant;
    this.validationObservable = validationObservable;
    this.applicationIconUtility = applicationIconUtility;
    // All fields are assigned before the pool is built, because the pool's factory reads them each
    // time it makes a SimulatorUI.
    createDialogPool();
    setEnabled(true);
  }

  /**
   * Separate action instance of the simulate action for use on the toolbar.
   */
  public static class SimulateOnToolbarAction extends SimulateAction
  {
    // C O N S T R U C T O R ///////////////////////////////////////////////

    public SimulateOnToolbarAction(BlockingParent blockingParent, EditorInteraction interaction, InternationalizationLord internationalizationLord, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord, ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer frameParentHTMLViewer, FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer, PropertyEditorLord propertyEditorLord, ExternalPopupAssistant externalPopupAssistant, ValidationObservable validationObservable, ApplicationIconUtility applicationIconUtility)
    {
      // The toolbar instance passes every argument through unchanged, so it runs the parent
      // constructor and builds its own dialog pool, separate from the menu instance's pool.
      super(blockingParent, interaction, internationalizationLord, serviceDirector, controlProgramViewInfoLord, controlProgramLord, choicesFilterLord, frameParentHTMLViewer, fieldHelpFrameParentHTMLViewer, propertyEditorLord, externalPopupAssistant, validationObservable, applicationIconUtility);
    }
  }

  // M E T H O D S /////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent e)
  {
    // Any open property editor dialog is closed first, so it is not left open while the simulator
    // starts.
    propertyEditorLord.closeDialog();
    final LanguageInfo languageInfo = controlProgramViewInfoLord.getCurrentLanguageInfo();

    final ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
    // Each guard here returns silently. No progress dialog, pool object or worker is made when
    // there is no view, no program, or no microblocks.
    if (controlProgramViewInfo == null) return;
    ControlProgram controlProgram = controlProgramViewInfo.getControlProgram();
    if (controlProgram == null)
      return;
    List microblocks = controlProgram.getLogicBlock().getLogicList().getMicroblocks();
    // A logic list with zero microblocks ends the action here, so an empty program is never
    // simulated.
    if (microblocks.size() == 0)
      return;

    // A new progress dialog is made on every invocation, and the field is overwritten. The worker
    // reads a local copy, so it uses the dialog made by its own invocation.
    progressDialog = new ProgressDialog(blockingParent, languageInfo);
    // This final copy lets the anonymous worker reach the dialog made by this call even if a later
    // click replaces the field.
    final ProgressDialog currentProgressDialog = progressDialog;

    // initialize the progress indicator.
    progressDialog.setTitle(languageInfo.getText("Simulation_Progress_Title"));
    // The localized description is joined directly to the program title, with no separator added
    // here.
    progressDialog.setDescription(languageInfo.getText("Simulation_Progress_Description") + controlProgram.getTitle());

    // The factory shown in createDialogPool ignores its argument array, so null is passed for it.
    dialog = (SimulatorUI) poolMan.getObject(null);
    final SimulatorUI currentDialog = dialog;

    SwingWorker worker = new SwingWorker()
    {
      public Object construct()
      {
        // The progress dialog is made visible, and this call waits for that, before the possibly
        // long initialize call begins.
        showProgressDialog(currentProgressDialog);
        // The control program is read again from the view info captured when the action ran,
        // together with its value set identifier. The boolean result decides whether the simulator
        // is shown.
        boolean wasSuccessful = currentDialog.initialize(controlProgramViewInfo.getControlProgram(), controlProgramViewInfo.getValueSetIdentifier());
        // The progress dialog is closed after initialize returns, whether it reported success or
        // not.
        currentProgressDialog.close();
        // open simulation.
        if (wasSuccessful)
          currentDialog.show();

        // No result is needed from the worker, so null is returned.
        return null;
      }
    };
    // start returns at once, so actionPerformed finishes while the worker carries out construct.
    worker.start();

  }

  /**
   * Blocks the caller until progress.show() has run on the event thread. Any failure,
   * including interruption, is printed and ignored, and the caller continues.
   */
  private void showProgressDialog(final ProgressDialog progress)
  {
    // invokeAndWait cannot be called from the event dispatch thread, so this method is meant to be
    // called from the worker, not from Swing code.
    try
    {
      SwingUtilities.invokeAndWait(new Runnable()
      {
        public void run()
        {
          progress.show();
        }
      });
    } catch (Exception e)
    {
      e.printStackTrace();
    }

  }


  private void createDialogPool()
  {
    // Each pooled SimulatorUI gets the same shared collaborators held by this action;
    // propertyEditorLord is not passed to it.
    poolMan = new PoolManager(new PoolManager.PoolInteraction()
    {

      public Object instantiateNewObject(Object[] objects)
      {
        return new SimulatorUI(blockingParent, interaction, internationalizationLord, serviceDirector, controlProgramLord, choicesFilterLord, mainFrameParentHTMLViewer, fieldHelpFrameParentHTMLViewer, externalPopupAssistant, validationObservable, applicationIconUtility);
      }


    });

  }
}
