/*
 * Shuts the application down on operator request, but only on products that allow remote shutdown
 * and only for operators with functional privilege 213. The shutdown runs on a background
 * ExitRunner thread, so execute can add the blue started popup and return SUCCESS first. Operators
 * without the privilege get a red popup and 2. Products without remote shutdown get a red popup
 * pointing to the management tool, also with 2.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.Locale;

public class Shutdown extends AbstractCommand
{
    /**
     * Waits two seconds and then calls CoreApp.shutdown with the exit code given at construction;
     * an interrupted sleep is ignored and the shutdown still happens.
     */
    public static class ExitRunner implements Runnable {
        private CoreApp.ExitCode exitVal;
        
        public ExitRunner(CoreApp.ExitCode exitVal)
        {
        	this.exitVal = exitVal;
        }
        
    	public void run() 
    	{
    		try{ Thread.sleep(2000); } catch(Exception x) {}
    		CoreApp.shutdown(exitVal);
    	}
    }
    
    static ManualCommandGeneratorImpl cmdGenerator = ManualCommandGeneratorImpl.getInstance();
    
    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext)commandContext;
        Locale locale = thisContext.session.getOperator().getUserLocale();
        PropertyResource langResource = new PropertyResource(locale, "StaticText");

        if(CJProduct.doesRemoteShutdown())
        {
            if(thisContext.session.getOperator().hasFunctionalPrivilege(213))
            {
                // Uses SHUTDOWN_NORMAL_NOW, where Restart passes SHUTDOWN_AND_RESTART.
                new Thread(new ExitRunner(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW)).start();

                thisContext.list.addItem(new JscriptSimple("top.popupHTML('<HTML><BODY STYLE=\"background: #000060; color:white; text-align:center; font-size:25px;\"><BR><BR>"+
                                                           langResource.lookup("shutdown_started") + "</BODY></HTML>')"));
                return AbstractCommand.SUCCESS;
            }
     
            thisContext.list.addItem(new JscriptSimple("top.popupHTML('<HTML><BODY STYLE=\"background: #800000; color:white; text-align:center; font-size:25px;\"><BR><BR>"+
                                                       langResource.lookup("not_auth_shutdown") + "</BODY></HTML>')"));
            return 2;
        }

        thisContext.list.addItem(new JscriptSimple("top.popupHTML('<HTML><BODY STYLE=\"background: #800000; color:white; text-align:center; font-size:25px;\"><BR><BR>"+
                                                   langResource.lookup("Use_management_tool_shutdown") + ".</BODY></HTML>')"));
        return 2;
    }
 
}
