package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * This class implements the "Debug" command, which is
 * invoked at the manual URL level, i.e. 'manual/cmd=debug'.  The purpose of this command is to supply a
 * pop-up that user friendly while still leaving alert bar use untouched. It's also good for the user
 * who doesn't remember the alert bar stuff.
 * 
 * ToDo: Need to make a better name.
 */
public class Debug extends AbstractCommand
{
	/**
	 * Execute the "Debug" command.
	 * 	
	 * 
	 * @throws Exception
	 */
	public int execute()
		throws Exception
	{
		// Functional privilege required to open the debug dialog
		int showDebug = 212;
                
		ManualCommandContext	context = (ManualCommandContext)commandContext;

		// Make sure the Operator is authorized to perform this operation
		if (context.wbs.getOperator().hasFunctionalPrivilege(showDebug))
		{
			UrlBean oldLocBean = context.wbs.getLocationObject().getUrl();
			UrlBean newLocBean;
			// With an empty argument, only the location is kept. Otherwise the argument fills the
			// last UrlBean field, with fixed "b1" and "default" values before it.
			if("".equalsIgnoreCase(context.getArgs()))
			{	
				newLocBean = new UrlBean(oldLocBean.getGqlPath(),null,null,null,
										null,null,true);
			}
			else
			{	
				newLocBean = new UrlBean(oldLocBean.getGqlPath(),null,"b1","default",
										"default",context.getArgs(),true);
			}
			if(oldLocBean.hasDbids())
				newLocBean.setDbids(oldLocBean.getDbids());
                        
			/*
			*  If support is enabled for this session
			*  then switch to a SUPPORT version of the debug action set
			*/
			String actionSetPath = "custom/defs/ui/filesets/debug";
			// In a support-enabled session the path becomes custom/defs/ui/filesets/debug_support.
			if(context.wbs.getIsSupportEnabledFlag())
			{
				actionSetPath += "_support";
			}

			newLocBean.setActionSet(actionSetPath);
			context.list.addItem(
					new JscriptSimple(
							"window.parent.main.Dialogs.openFrame("+
							"\"debugPopup\", "+
							'\''+LocationRequest.encodeLocationUri(newLocBean)+'\''+
							", null, {\"modal\":\"no\", \"width\":\"800\", \"height\":\"600\"}, "+
							"null, null)"));

			return EXEC_OK;
		}
		else
		{
			PropertyResource langResource = new PropertyResource(
				context.wbs.getOperator().getUserLocale(),
				"main");

			context.list.addItem(
				new JscriptSimple(
					"window.parent.main.popup(\""+
					CJIO.js(
						langResource.lookup("Command_failed")+": \"debug\""+
						".  "+
						langResource.lookup("Reason_for_failure")+": \"user does not have proper privileges\"")+
					"\")"));
		}
		return EXEC_FAIL;
	}
}
