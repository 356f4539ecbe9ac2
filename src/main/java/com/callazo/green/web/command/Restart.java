/*
 * Restarts the application on operator request, but only for operators with functional privilege
 * 213. When checkForMachineReboot finds /tmp/reboot.info, the message changes and
 * executeMachineReboot is called instead of a restart. Otherwise a background thread waits two
 * seconds and shuts the application down with the restart exit code. Either way a blue popup shows
 * the message and SUCCESS is returned; without the privilege a red popup is shown and 2 is
 * returned.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.File;

public class Restart extends AbstractCommand
{
    static ManualCommandGeneratorImpl cmdGenerator = ManualCommandGeneratorImpl.getInstance();

    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext)commandContext;
        PropertyResource langResource = new PropertyResource(thisContext.session.getOperator().getUserLocale(), "StaticText");

        if(thisContext.session.getOperator().hasFunctionalPrivilege(213))
        {
            String returnMsg = langResource.lookup("System_restart_started");
            
            if(checkForMachineReboot())
            {
                returnMsg = langResource.lookup("System_time_changed_reboot");
                executeMachineReboot();
            }
            else
            	new Thread(new Runnable() {
					// The two-second pause lets execute add the popup and return before shutdown
					// begins.
					public void run() {
						try { Thread.sleep(2000);} catch(Exception x) {};
						CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_AND_RESTART); 
					}
            	}).start();
       	              
            thisContext.list.addItem(new JscriptSimple("top.popupHTML('<HTML><BODY STYLE=\"background: #000060; color:white; text-align:center; font-size:25px;\"><BR><BR>"+
                                                       returnMsg + ".</BODY></HTML>')"));
            return AbstractCommand.SUCCESS;    
        }

        thisContext.list.addItem(new JscriptSimple("top.popupHTML('<HTML><BODY STYLE=\"background: #800000; color:white; text-align:center; font-size:25px;\"><BR><BR>"+
                                                   langResource.lookup("Not_authorized_to_restart") + ".</BODY></HTML>')"));
        return 2;
    }

    /**
     * True only when CJProduct.isAOpen holds and /tmp/reboot.info exists.
     */
    private boolean checkForMachineReboot()
    {
        if( !CJProduct.isAOpen() ) return false;
        File rebootFile = new File("/tmp/reboot.info");

        return( rebootFile.exists() );
    }

    private void executeMachineReboot() throws Exception
    {
        if( !CJProduct.isAOpen() ) return;
    }
}
