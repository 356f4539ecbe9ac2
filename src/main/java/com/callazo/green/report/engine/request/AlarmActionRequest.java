package com.callazo.green.report.engine.request;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NListField;
import com.callazo.green.report.engine.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of <code>Request</code> that reports on the actions (notification parameters)
 * attached to the notifications found in the walked tree.
 */
public class AlarmActionRequest extends Request
{
	/**
	 * Construct the alarm-action request object and set up all fields.
	 */
	public AlarmActionRequest()
	{
		// Each field name here is paired with a getter of the matching name, for example
		// "file-name" with getFileName. Renaming one side without the other breaks that binding.
		createField("source-list", STRING_LIST, EvaluationCost.MEDIUM);
		createField("category-list", I18N_STRING_LIST, EvaluationCost.MEDIUM);
        createField("type", STRING, EvaluationCost.MEDIUM);
        createField("report-text", STRING, EvaluationCost.MEDIUM);
        // popup-to-list and snmp-service-list are sub-requests built with this request as their
        // parent, not plain typed values.
        createField("popup-to-list", new PopupToListSubRequest(this));
        createField("file-name", STRING, EvaluationCost.MEDIUM);
        createField("append", BOOLEAN, EvaluationCost.MEDIUM);
        createField("custom-db", BOOLEAN, EvaluationCost.MEDIUM);
        createField("connect-string", STRING, EvaluationCost.MEDIUM);
        createField("driver", STRING, EvaluationCost.MEDIUM);
        createField("user", STRING, EvaluationCost.MEDIUM);
        createField("password", STRING, EvaluationCost.MEDIUM);
        createField("insert-sql", STRING, EvaluationCost.MEDIUM);
        createField("printer-name", STRING, EvaluationCost.MEDIUM);
        createField("font-name", STRING, EvaluationCost.MEDIUM);
        // These INT fields are fed by getters that return String, so the value is converted from
        // text.
        createField("font-style", INT, EvaluationCost.MEDIUM);
        createField("font-size", INT, EvaluationCost.MEDIUM);
        createField("text-color", INT, EvaluationCost.MEDIUM);
        createField("auto-form-feed", BOOLEAN, EvaluationCost.MEDIUM);
        createField("line-width", INT, EvaluationCost.MEDIUM);
        createField("mail-from", STRING, EvaluationCost.MEDIUM);
        createField("mail-to", STRING, EvaluationCost.MEDIUM);
        createField("mail-cc", STRING, EvaluationCost.MEDIUM);
        createField("mail-subject", STRING, EvaluationCost.MEDIUM);
        createField("mail-host", STRING, EvaluationCost.MEDIUM);
        createField("specify-user", BOOLEAN, EvaluationCost.MEDIUM);
        createField("use-mime", BOOLEAN, EvaluationCost.MEDIUM);
        createField("attachments", STRING, EvaluationCost.MEDIUM);
        createField("api-uri", STRING, EvaluationCost.MEDIUM);
        createField("webmethod", STRING, EvaluationCost.MEDIUM);
        createField("contenttype", STRING, EvaluationCost.MEDIUM);
        createField("command-line", STRING, EvaluationCost.MEDIUM);
        createField("synchronize", BOOLEAN, EvaluationCost.MEDIUM);
        createField("expression", STRING, EvaluationCost.MEDIUM);
        createField("write-value", STRING, EvaluationCost.MEDIUM);
        createField("snmp-service-list", new SnmpServiceListSubRequest(this));
        createField("trap-number", INT, EvaluationCost.MEDIUM);
        createField("alarm-type", INT, EvaluationCost.MEDIUM);
        createField("delay-time", INT, EvaluationCost.MEDIUM);
        createField("delay-type", INT, EvaluationCost.MEDIUM);
        createField("schedule-group", STRING, EvaluationCost.MEDIUM);
        createField("schedule-state", INT, EvaluationCost.MEDIUM);
	}

	/**
	 * Walks the tree starting at <code>location</code> and writes output for the parameters of every notification found.
	 * @param context         The context object that this request is running in
	 * @param location        The location node where the walk starts
	 * @param targetObject    The target object (not used by this request)
	 * @throws Exception
	 */
    @Override
    public void doOutput(final Context context, CoreNode location, Object targetObject) throws Exception
    {
        // The walker calls process for the start node and for every node handed to
        // walkChildrenList, so this one method decides both what is output and how far the walk
        // goes.
        TreeWalker walker = new TreeWalker()
        {
            @Override
            protected void process(CoreNode node) throws Exception
            {
                // Output the parameters node of each notification attached to this node
                if (node.hasChild(RefName.NOTIFICATIONS))
                {
                    CoreNode notBaseNode = node.getChild(RefName.NOTIFICATIONS);
                    // Notifications are visited in sorted order, so the report rows for one node
                    // come out in a stable order from run to run.
                    for (Object obj : notBaseNode.getSortedChildren())
                    {
                        CoreNode notNode = (CoreNode)obj;
                        // Output is bound to the notification's "parameters" child, not to the
                        // notification itself. Every getter below therefore receives that
                        // parameters node, and any setting stored on the notification is read
                        // through getParent().
                        testAndOutput(context, "alarm-action", node, notNode.getChild("parameters"));
                    }
                }

                // Unless the node is in category 8192, walk down its category 2 children.
                if (!node.isInCategory(8192)) walkChildrenList(CoreNode.sort(node.getChildrenByCategory(2)));
            }
        };

        // The walk runs synchronously, and all output is written before doOutput returns.
        walker.start(location);
    }

	/**
	 * Return the class which this report recurses over
	 * @return Return <code>CoreNode.class</code>.
	 */
	@Override
	protected Class getTargetObjectClass()
	{
		// The engine hands CoreNode instances to the field getters, which matches the parameter
		// type every getter here expects.
		return CoreNode.class;
	}

	/**
	 * Retrieve the value of the parent notification's <code>LIMIT_TO_SOURCES</code> setting.
	 * @param actionNote The parameters node of the notification
	 * @return	A <code>List</code> containing zero or more <code>String</code> values which specify which sources the notification is limited to.
	 * If the limit is not used, an empty <code>List</code> is returned.
	 * @throws Exception
	 */
	public List getSourceList(CoreNode actionNote) throws Exception
	{
        // actionNote is the "parameters" child, so its parent is the notification that holds the
        // limit settings.
        CoreNode notification = actionNote.getParent();
		// When the use-limit flag is false, the stored source entries are ignored even if some
		// exist.
		boolean useLimit = notification.getChild(RefName.USE_LIMIT_TO_SOURCES).getBooleanAttribute(CoreNode.VALUE);
		// The shared immutable empty list is returned here, so callers must not add to the result.
		if (!useLimit) return Collections.EMPTY_LIST;

		// Entries keep the notification's sorted child order. For example, two limit children give
		// a list of two value strings.
		List limits = notification.getChild(RefName.LIMIT_TO_SOURCES).getSortedChildren();
		List<String> result = new ArrayList<String>(limits.size());
		for (Object limit : limits)
		{
			CoreNode limitNode = (CoreNode)limit;
			result.add(limitNode.getValueString());
		}

		return result;
	}

    /**
     * Retrieve the value of the parent notification's <code>LIMIT_TO_TYPES</code>.
     * @param actionNote The parameters node of the notification
     * @return The display names of the categories the notification is limited to; the test value holds
     * the display names in the system locale.
     * If the limit is not used, then an empty <code>List</code> is returned for both the main value and test value.
     * @throws Exception
     */
    public I18NListField.Values getCategoryList(CoreNode actionNote) throws Exception
    {
        I18NListField.Values holder = new I18NListField.Values();

        // The limit-to-types settings are on the notification, one level above the parameters
        // node.
        CoreNode notification = actionNote.getParent();
        boolean useLimit = notification.getChild(RefName.USE_LIMIT_TO_TYPES).getBooleanAttribute(CoreNode.VALUE);
        if (!useLimit)
        {
            // Both lists are set, even when there is no limit, so that consumers of the holder
            // never see a null value or testValue.
            holder.value = Collections.EMPTY_LIST;
            holder.testValue = Collections.EMPTY_LIST;

            return holder;
        }

        List limits = notification.getChild(RefName.LIMIT_TO_TYPES).getSortedChildren();
        // The value list and the test list are filled in step, so index i in each refers to the
        // same category.
        holder.value = new ArrayList<String>(limits.size());
        holder.testValue = new ArrayList<String>(limits.size());
        for (Object limit : limits)
        {
            CoreNode limitNode = (CoreNode)limit;
            // Each limit entry points at a category node through its TARGET attribute. The name is
            // read from that target node, not from the limit entry itself.
            CoreNode catNode = limitNode.getCoreNodeAttribute(CoreNode.TARGET);
            holder.value.add(catNode.getDisplayName());
            // The test value uses the system locale, while the main value uses the default display
            // name. This gives two possibly different lists of the same length.
            holder.testValue.add(catNode.getDisplayName(LanguageManager.getSystemLocale()));
        }

        return holder;
    }

    /**
     * Retrieve the <code>KEY</code> attribute of the parent notification.
     * @param actionNote The parameters node of the notification
     * @return The key value, which represents the action type.
     * @throws Exception
     */
    public String getType(CoreNode actionNote) throws Exception
    {
        // The action type is the KEY attribute of the notification, not a value stored under the
        // parameters node.
        return actionNote.getParent().getAttribute(CoreNodeConstants.KEY);
    }

    /**
     * Retrieve the <code>report_text</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The text or <code>null</code>
     * @throws Exception
     */
    public String getReportText(CoreNode actionNote) throws Exception
    {
        // A missing child gives null rather than an empty string, so the report can tell an absent
        // setting apart from an empty one.
        if (actionNote.hasChild("report_text"))
        {
            return actionNote.getChild("report_text").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>filename</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The file name or <code>null</code>
     * @throws Exception
     */
    public String getFileName(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("filename"))
        {
            return actionNote.getChild("filename").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>append</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The append setting or <code>null</code>
     * @throws Exception
     */
    public Boolean getAppend(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("append"))
        {
            // Boolean.valueOf gives true only for "true" in any letter case. Any other stored
            // text, including an empty string, gives false, and null is returned only when the
            // child is absent.
            return Boolean.valueOf(actionNote.getChild("append").getValueString());
        }

        return null;
    }
    
    /**
     * Retrieve the <code>dbcustom</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The custom database setting or <code>null</code>
     * @throws Exception
     */
    public Boolean getCustomDb(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("dbcustom"))
        {
            // Boolean.valueOf gives true only for "true", ignoring case. Any other present value
            // gives false.
            return Boolean.valueOf(actionNote.getChild("dbcustom").getValueString());
        }

        return null;
    }

    /**
     * Retrieve the <code>dbconnectstring</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The connection string or <code>null</code>
     * @throws Exception
     */
    public String getConnectString(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("dbconnectstring"))
        {
            return actionNote.getChild("dbconnectstring").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>dbdriver</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The driver or <code>null</code>
     * @throws Exception
     */
    public String getDriver(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("dbdriver"))
        {
            return actionNote.getChild("dbdriver").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>dblogin</code> parameter, or else the <code>user</code> parameter, to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The user name or <code>null</code>
     * @throws Exception
     */
    public String getUser(CoreNode actionNote) throws Exception
    {
        // The "dblogin" child takes precedence over "user" when both are present, so one "user"
        // field serves database and other action types.
        if (actionNote.hasChild("dblogin"))
        {
            return actionNote.getChild("dblogin").getValueString();
        }
        if (actionNote.hasChild("user"))
        {
            return actionNote.getChild("user").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>dbpasswd</code> parameter, or else the <code>password</code> parameter, to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The password or <code>null</code>
     * @throws Exception
     */
    public String getPassword(CoreNode actionNote) throws Exception
    {
        // The "dbpasswd" child takes precedence over "password", mirroring the order used in
        // getUser.
        if (actionNote.hasChild("dbpasswd"))
        {
            return actionNote.getChild("dbpasswd").getValueString();
        }
        else if (actionNote.hasChild("password"))
        {
            return actionNote.getChild("password").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>dbinsert</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The insert SQL or <code>null</code>
     * @throws Exception
     */
    public String getInsertSql(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("dbinsert"))
        {
            return actionNote.getChild("dbinsert").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>printer_name</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The printer name or <code>null</code>
     * @throws Exception
     */
    public String getPrinterName(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("printer_name"))
        {
            return actionNote.getChild("printer_name").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>font_name</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The font name or <code>null</code>
     * @throws Exception
     */
    public String getFontName(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("font_name"))
        {
            return actionNote.getChild("font_name").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>font_style</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The font style or <code>null</code>
     * @throws Exception
     */
    public String getFontStyle(CoreNode actionNote) throws Exception
    {
        // The value is returned as the raw stored string. Any conversion for the INT field happens
        // outside this method.
        if (actionNote.hasChild("font_style"))
        {
            return actionNote.getChild("font_style").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>font_size</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The font size or <code>null</code>
     * @throws Exception
     */
    public String getFontSize(CoreNode actionNote) throws Exception
    {
        // The value is returned as the raw stored string, not parsed here.
        if (actionNote.hasChild("font_size"))
        {
            return actionNote.getChild("font_size").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>text_color</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The text color or <code>null</code>
     * @throws Exception
     */
    public String getTextColor(CoreNode actionNote) throws Exception
    {
        // The value is returned as the raw stored string, not parsed here.
        if (actionNote.hasChild("text_color"))
        {
            return actionNote.getChild("text_color").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>auto_formfeed</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The auto-formfeed setting or <code>null</code>
     * @throws Exception
     */
    public Boolean getAutoFormFeed(CoreNode actionNote) throws Exception
    {
        // Boolean.valueOf gives true only for "true", ignoring case. Any other present value gives
        // false.
        if (actionNote.hasChild("auto_formfeed"))
        {
            return Boolean.valueOf(actionNote.getChild("auto_formfeed").getValueString());
        }

        return null;
    }

    /**
     * Retrieve the <code>line_width</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The line width or <code>null</code>
     * @throws Exception
     */
    public String getLineWidth(CoreNode actionNote) throws Exception
    {
        // The value is returned as the raw stored string, not parsed here.
        if (actionNote.hasChild("line_width"))
        {
            return actionNote.getChild("line_width").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>from</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The from address or <code>null</code>
     * @throws Exception
     */
    public String getMailFrom(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("from"))
        {
            return actionNote.getChild("from").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>to</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The to address(es) or <code>null</code>
     * @throws Exception
     */
    public String getMailTo(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("to"))
        {
            return actionNote.getChild("to").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>cc</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The carbon copy address(es) or <code>null</code>
     * @throws Exception
     */
    public String getMailCc(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("cc"))
        {
            return actionNote.getChild("cc").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>subject</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The mail subject or <code>null</code>
     * @throws Exception
     */
    public String getMailSubject(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("subject"))
        {
            return actionNote.getChild("subject").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>mailhost</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The mail host address or <code>null</code>
     * @throws Exception
     */
    public String getMailHost(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("mailhost"))
        {
            return actionNote.getChild("mailhost").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>specifyUser</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The specify user boolean or <code>null</code>
     * @throws Exception
     */
    public Boolean getSpecifyUser(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("specifyUser"))
        {
            // Boolean.valueOf gives true only for "true", ignoring case. Any other present value
            // gives false.
            return Boolean.valueOf(actionNote.getChild("specifyUser").getValueString());
        }

        return null;
    }

    /**
     * Retrieve the <code>mimeAttachment</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The use MIME boolean or <code>null</code>
     * @throws Exception
     */
    public Boolean getUseMime(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("mimeAttachment"))
        {
            // Boolean.valueOf gives true only for "true", ignoring case. Any other present value
            // gives false.
            return Boolean.valueOf(actionNote.getChild("mimeAttachment").getValueString());
        }

        return null;
    }

    /**
     * Retrieve the <code>attachments</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The attachments or <code>null</code>
     * @throws Exception
     */
    public String getAttachments(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("attachments"))
        {
            return actionNote.getChild("attachments").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>api_uri</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The api URI or <code>null</code>
     * @throws Exception
     */
    public String getApiUri(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("api_uri"))
        {
            return actionNote.getChild("api_uri").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>webmethod</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The web method or <code>null</code>
     * @throws Exception
     */
    public String getWebmethod(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("webmethod"))
        {
            return actionNote.getChild("webmethod").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>contenttype</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The content type or <code>null</code>
     * @throws Exception
     */
    public String getContenttype(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("contenttype"))
        {
            return actionNote.getChild("contenttype").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>command_line</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The command line or <code>null</code>
     * @throws Exception
     */
    public String getCommandLine(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("command_line"))
        {
            return actionNote.getChild("command_line").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>synchronize</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The synchronized setting or <code>null</code>
     * @throws Exception
     */
    public Boolean getSynchronize(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("synchronize"))
        {
            // Boolean.valueOf gives true only for "true", ignoring case. Any other present value
            // gives false.
            return Boolean.valueOf(actionNote.getChild("synchronize").getValueString());
        }

        return null;
    }

    /**
     * Retrieve the <code>expression</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The expression or <code>null</code>
     * @throws Exception
     */
    public String getExpression(CoreNode actionNote) throws Exception
    {
        if (actionNote.hasChild("expression"))
        {
            return actionNote.getChild("expression").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>value</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The write value or <code>null</code>
     * @throws Exception
     */
    public String getWriteValue(CoreNode actionNote) throws Exception
    {
        // The write value is kept under the child named "value", not "write-value".
        if (actionNote.hasChild("value"))
        {
            return actionNote.getChild("value").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the <code>trap_number</code> parameter to bind for this action type.
     * @param actionNote The parameters node of the notification
     * @return The trap number or <code>null</code>
     * @throws Exception
     */
    public String getTrapNumber(CoreNode actionNote) throws Exception
    {
        // The value is returned as the raw stored string, not parsed here.
        if (actionNote.hasChild("trap_number"))
        {
            return actionNote.getChild("trap_number").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the parent notification's <code>alarm_type</code> setting.
     * @param actionNote The parameters node of the notification
     * @return The alarm type or <code>null</code>
     * @throws Exception
     */
    public String getAlarmType(CoreNode actionNote) throws Exception
    {
        // alarm_type, delay_time, delay_type, schedule_group and schedule_state are read from the
        // parent notification, not from the parameters node.
        if (actionNote.getParent().hasChild("alarm_type"))
        {
            return actionNote.getParent().getChild("alarm_type").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the parent notification's <code>delay_time</code> setting.
     * @param actionNote The parameters node of the notification
     * @return The delay time or <code>null</code>
     * @throws Exception
     */
    public String getDelayTime(CoreNode actionNote) throws Exception
    {
        if (actionNote.getParent().hasChild("delay_time"))
        {
            return actionNote.getParent().getChild("delay_time").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the parent notification's <code>delay_type</code> setting.
     * @param actionNote The parameters node of the notification
     * @return The delay type or <code>null</code>
     * @throws Exception
     */
    public String getDelayType(CoreNode actionNote) throws Exception
    {
        if (actionNote.getParent().hasChild("delay_type"))
        {
            return actionNote.getParent().getChild("delay_type").getValueString();
        }

        return null;
    }

    /**
     * Retrieve the display name of the node targeted by the parent notification's <code>schedule_group</code> setting.
     * @param actionNote The parameters node of the notification
     * @return The schedule group name or <code>null</code>
     * @throws Exception
     */
    public String getScheduleGroup(CoreNode actionNote) throws Exception
    {
        if (actionNote.getParent().hasChild("schedule_group"))
        {
            // The schedule_group child holds a TARGET reference. It is resolved from actionNote
            // with evalToNode, and the DISPLAY_NAME of the resolved node is returned instead of
            // the reference itself.
            return actionNote.evalToNode(actionNote.getParent().getChild("schedule_group").getAttribute(CoreNode.TARGET)).
                getAttribute(CoreNode.DISPLAY_NAME);
        }

        return null;
    }

    /**
     * Retrieve the parent notification's <code>schedule_state</code> setting.
     * @param actionNote The parameters node of the notification
     * @return The schedule state or <code>null</code>
     * @throws Exception
     */
    public String getScheduleState(CoreNode actionNote) throws Exception
    {
        if (actionNote.getParent().hasChild("schedule_state"))
        {
            return actionNote.getParent().getChild("schedule_state").getValueString();
        }

        return null;
    }
}
