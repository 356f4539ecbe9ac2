package com.callazo.green.web.wizards.clipping;

import com.callazo.green.controller.proxy.ImportConflictListener;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

/**
 * Step shown after the import. It waits for the user only when the import left conflicts;
 * otherwise it moves on by itself.
 */
public class ClippingPostImportStep extends WebWizardStep {

    //----------------------------------------------------------------------------
    // Overridable -- Follow this order for best readability.
    //----------------------------------------------------------------------------
    ClippingImportWebWizard clippingWizard;

    public ClippingPostImportStep(WebWizard wiz) {
        super(wiz);
        titleKey = "Post_Import_Step";
        clippingWizard = (ClippingImportWebWizard) wizard;
    }

    // -- true when step should be performed when "Next"'ed too.
    public boolean start() {
        wizard.getWbs().navigated();
        LibraryInfo libInfo = clippingWizard.libraryContainer;

        // if error, continue with wizard...
        if (libInfo.hasErrorOccurred()) {
            // An import error skips this step at once, before the Previous button is hidden.
            wizard.getStepManager().goNext();
            return true;
        }
        // Once the import has succeeded, Previous is hidden whether or not there are conflicts.
        wizard.showPreviousButton(false);	// no way back...

        if (!libInfo.hasConflicts()) {
            wizard.getStepManager().goNext();
        } else {
            // bring the nodes into WBS
            ImportConflictListener listener = libInfo.getPostConflicts();
            // The conflicting nodes are moved into the wizard's session so this step's page can
            // work with them.
            listener.convertNodesToSession(((ClippingImportWebWizard)wizard).getSession());

            clippingWizard.enableNextButton(true);
            clippingWizard.showNextButton(true);
            clippingWizard.enablePreviousButton(false);
            clippingWizard.showPreviousButton(false);
        }

        return true;
    }

    // -- true when step should be performed when "Previous" is pressed
    public boolean displayed() {
        // Without conflicts the step reports itself displayed at once, so it never waits for
        // input.
        if (clippingWizard.libraryContainer.hasConflicts())
            return super.displayed();

        return true;		// nothing to do...
    }

    public boolean finish() {
        return true;
    }

    public Object getUI() {
        StringBuffer buff = new StringBuffer("/_common/lvl5/wizards/importclipping/importclipping_");
        buff.append("postimport.jsp?wbs=");
        buff.append( wizard.getWbs().getId() );
        buff.append( "&pageCount=" );
        buff.append( wizard.getWbs().get( "com.callazo.pageCount" ) );
        return buff.toString();
    }


    public boolean previous() {
        return false;
    }

    public String getHelpID() {
        return "import_clipping_post_import";
    }
    
    public boolean isCancelable() {
    	LibraryInfo libInfo = clippingWizard.libraryContainer;
    	// Cancel is allowed only while an error or conflicts remain.
    	return (libInfo.hasErrorOccurred() || libInfo.hasConflicts());
    }
    
    /**
     * When not cancelable this returns false and changes nothing. Otherwise it closes the session,
     * deletes the uploaded files, and returns the import step's cancel result, in that order.
     */
    public boolean cancel() {
    	// ensure that it's safe to cancel
    	if (isCancelable()) {
    		// remove the session...
    		clippingWizard.closeSession();    
    		// delete the source folders...
    		clippingWizard.uploadStep.cleanUpFiles();
    		// go back to the import button page...
    		return clippingWizard.importStep.cancel();
    	}
    	
    	return false;
    }
    
    public void close() {
    	// The wizard reference is dropped, so the step must not be used after close.
    	clippingWizard = null;
    	super.closeStep();
    }

}
