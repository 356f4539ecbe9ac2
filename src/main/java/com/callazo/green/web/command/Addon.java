package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * 
 *         This class implements the "Addon" command, which is
 *         invoked at the manual URL level, i.e. 'manual/cmd=addon'.
 */
public class Addon extends AbstractCommand
{
	/**
	 * Execute the "Addon" command.
	 * 	
	 * 
	 * @throws Exception
	 */
	public int execute()
		throws Exception
	{
		// Functional privilege required to open the add-on dialog
		int showAddon = 5;

		ManualCommandContext	context = (ManualCommandContext)commandContext;

		// Make sure the Operator is authorized to perform this operation
		if (context.wbs.getOperator().hasFunctionalPrivilege(showAddon))
		{
			UrlBean oldLocBean = context.wbs.getLocationObject().getUrl();
			// Keeps only the GQL path of the current URL. The other parts are reset, and the
			// webapps action set is set explicitly afterwards.
			UrlBean newLocBean = new UrlBean(oldLocBean.getGqlPath(),null,null,null,
										null,null,true);
			// Dbids are copied only when present, so the new URL refers to the same items.
			if(oldLocBean.hasDbids())
				newLocBean.setDbids(oldLocBean.getDbids());
			newLocBean.setActionSet("custom/defs/ui/filesets/webapps");
			context.list.addItem(
					new JscriptSimple(
							"window.parent.main.Dialogs.openFrame("+
							"\"Addon\", "+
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

			// The popup text is passed through CJIO.js so quotes in the localized strings do not
			// break the generated script.
			context.list.addItem(
				new JscriptSimple(
					"window.parent.main.popup(\""+
					CJIO.js(
						langResource.lookup("Command_failed")+": \"addon\""+
						".  "+
						langResource.lookup("Reason_for_failure")+": \"user does not have proper privileges\"")+
					"\")"));
		}
		return EXEC_FAIL;
	}
}
