/*
 * Marks the facet currently shown at the location as the default view for its action, for
 * operators with functional privilege 214. It opens an audit transaction on the context node,
 * changes the default-view flag for the facet's action info through an ActionSetFileManager,
 * saves, commits, then records and pops up a message naming category, instance, facet and action.
 * Invalid locations, bad data values and invalid files show a localized popup, falling back to
 * built English text when the lookup returns null. Without a context node nothing is shown and the
 * command fails.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.CJShowActionInfoVersionMismatchException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.Locale;

/**
 * This class implements the "DefViewSet" command, which is
 * invoked at the manual URL level, i.e. 'manual/cmd=defviewset'.  The purpose of this command is to set
 * the currently activated view for a particular action as the default view the next time that action
 * is invoked.
 * 
 */
public class DefViewSet extends AbstractCommand
{
	public int execute()
	{	
		ManualCommandContext	thisContext = (ManualCommandContext)commandContext;
		
		if (thisContext.node != null)
		{
			Locale locale = thisContext.wbs.getOperator().getUserLocale();
			PropertyResource pr = new PropertyResource(locale, "StaticText");
			try
			{
				Operator oper = thisContext.wbs.getOperator();
				if (oper.hasFunctionalPrivilege(214) == true)
				{
					// Set the node's default view to the one currently active.
					CoreNode current = thisContext.node;
					// Get the current page item so we get the instance
					Location location = thisContext.wbs.getLocationObject();

					// Attach an audit trail for the transaction
					AuditLog log = AuditLog.beginTransaction(thisContext.wbs.getOperator(), current,
							"Set default view at " + current.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale()));
					// The audit log is attached to the node's session and session auditing
					// switched off before the change; the only detail added to this transaction is
					// the summary message.
					current.getSession().setAuditLog(log);
					current.getSession().setAuditEnabled(false);
					
					ActionSetFileManager manager = new ActionSetFileManager(current);
					Facet currentFacet = location.getCurrentFacet();
					ActionInfo currentInfo = currentFacet.getActionInfo();
					// 7 selects the default view setting
					manager.changeValue(Boolean.toString(true), ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, currentInfo);
					// A version mismatch from save is swallowed, so the commit below still runs;
					// an invalid file reaches its handler further down.
					try
					{
						manager.save();
					}
					catch(CJShowActionInfoVersionMismatchException e)
					{
						// version mismatch is ignored
					}
					// Commits the node's session after the save, in the version-mismatch case too.
					current.getSession().commit();
					ActionInstance inst = currentFacet.getParentActionInstance();
					ActionCategory cat = inst.getParentActionCategory();
					Action action = cat.getParentAction();
					// With promotable instances the category is left out, e.g. "The current view
					// with instance 'I' and facet 'F' was set as default for action 'A'.";
					// otherwise it reads "category 'C', instance 'I', and facet 'F'".
					String message = "The current view with "
						+ (cat.areInstancesPromotable() ? "" : "category '" + cat.getDisplayName() + "', ")
						+ "instance '" + inst.getDisplayName() + "'" 
						+ (cat.areInstancesPromotable() ? " and " : ", and ")
						+ "facet '" + currentFacet.getDisplayName()
						+ "' was set as default for action '" + action.getDisplayName() + "'.";
					log.addDetail(message);
					// Ends the audit transaction after its detail is added, before the popup is
					// queued.
					log.close();
					
					// Return OK, with the built message
					thisContext.list.addItem(new JscriptSimple("top.popup(\"" + 
								(message == null ? 
								CJIO.js(thisContext.action + " complete") : 
								CJIO.js(message)) + "\");"));
					return EXEC_OK;
				}
				else
				{
					// The privilege failure queues a popup but does not return, so control falls
					// through to the final EXEC_FAIL.
					String message = pr.lookup("operator_privilege_failure", 
							new String[] {thisContext.wbs.getOperator().getDisplayName(), thisContext.action});
					thisContext.list.addItem((new JscriptSimple("top.popup(\"" + 
							(message == null ? 
							CJIO.js("Operator " + thisContext.wbs.getOperator().getDisplayName() + 
								" does not have correct privilege to perform " + thisContext.action + ".") :
							CJIO.js(message)) + "\");")));
				}
			}
			catch (InvalidLocationException ile)
			{
				// Return fail, with the action name in the message
				String message = pr.lookup("invalid_location_failure", thisContext.action);
				// Each handler prefers the localized text and builds an English message only when
				// the lookup yields null.
				thisContext.list.addItem((new JscriptSimple("top.popup(\"" + 
						(message == null ? 
							CJIO.js("The command " + thisContext.action + " failed due to an invalid location.") :
							CJIO.js(message)) + "\");")));
				return EXEC_FAIL;
			}
			catch(CJDataValueException cee)
			{
				String message = pr.lookup("exception_failure", 
						new String[] {thisContext.action, cee.getMessage()});
				thisContext.list.addItem((new JscriptSimple("top.popup(\"" + 
						(message == null ? 
						CJIO.js("The command " + thisContext.action + " failed to save as default view because " + cee.getMessage() + ".") :
							CJIO.js(message)) + "\");")));
				return EXEC_FAIL;
			}
			catch(CJInvalidFileException cee)
			{
				String message = pr.lookup("exception_failure",
						new String[] {thisContext.action, cee.getMessage()});
				thisContext.list.addItem((new JscriptSimple("top.popup(\"" + 
						(message == null ? 
						CJIO.js("The command " + thisContext.action + " failed to save as default view because " + cee.getMessage() + ".") :
							CJIO.js(message)) + "\");")));
				return EXEC_FAIL;
			}
		}
		// Reached with no context node, where nothing is shown, or after the privilege-failure
		// popup.
		return EXEC_FAIL;
	}
}
