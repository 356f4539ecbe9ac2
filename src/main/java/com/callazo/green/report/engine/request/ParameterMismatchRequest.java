/*
 * Reports parameter mismatches between the database and the field for equipment found under a
 * location. doOutput loads the three text resources and switches to field data, then UploadWalker
 * walks the tree. For each equipment node it checks field status and parameter sync, decides
 * whether to report, and drives ParameterMismatchProcessor. The processor fills the five shared
 * output fields and calls testAndOutput once per row: version rows first, then detail rows from
 * ParameterUpload. The fields and resources are instance state shared by all rows, so each row
 * overwrites the previous values.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.field.FieldUtility;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.ui.FieldStatusChecker;
import com.callazo.green.discovery.bacnet.DiscoveryState;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.PredicateFactory;
import com.callazo.green.report.engine.Request;

import java.util.Locale;

import org.jdom.Element;
import org.xml.sax.SAXException;

public class ParameterMismatchRequest extends Request
{
	/**
	 * These five fields are always set together by setFields just before each testAndOutput, so
	 * every row carries a full set of values.
	 */
	private Field expression =				createField("expression",		STRING, EvaluationCost.HIGH, null, null);
	private Field dbValue = 				createField("database-value",	STRING, EvaluationCost.HIGH, null, null);
	private Field resolveDir = 				createField("resolve-dir",		STRING, EvaluationCost.HIGH, null, null);
	private Field fieldValue = 				createField("field-value",		STRING, EvaluationCost.HIGH, null, null);
	private Field reason =					createField("reason",			STRING, EvaluationCost.HIGH, null, null);
	/**
	 * Set only when the where clause holds a "show-details" element; it turns on the per-parameter
	 * detail rows.
	 */
	private boolean						showDetails;
	private PropertyResource			infoResources;
	private PropertyResource			networkMessagesText;
	private PropertyResource			staticText;

	public ParameterMismatchRequest()
	{
		createField("equipment-definition", STRING, EvaluationCost.LOW);
	}

	protected Predicate parseWhereElement(Element whereClause) throws MalformedQueryException
	{
		// The "show-details" marker is detached before the rest goes to the superclass, so it is
		// never parsed as a predicate. If nothing else is left, or there is no clause, every row
		// passes.
		if (whereClause != null)
		{
			Element showDetailsElem = whereClause.getChild("show-details");
			if (showDetailsElem != null)
			{
				showDetails = true;
				showDetailsElem.detach();
			}

			if (whereClause.getChildren().size() != 0)
				return super.parseWhereElement(whereClause);
		}

		return PredicateFactory.TRUE_PREDICATE;
	}

	public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception
	{
		// The processor's lookup methods read these resource fields, so they must be assigned
		// before walker.start.
		infoResources = new PropertyResource(location.getSession().getOperator().getUserLocale(), "MessageLanguageResource");
		networkMessagesText = new PropertyResource(location.getSession().getOperator().getUserLocale(), "network-messages");
		staticText = context.getPropertyResource();
		location.getSession().useFieldDataSession();
		ParameterMismatchProcessor consumer = new ParameterMismatchProcessor(context);
		UploadWalker walker = new UploadWalker(consumer, showDetails);
		walker.start(location);
	}

	/** Gets the equipment definition name for an equipment node.
	 * @param eqNode the equipment node
	 * @return the equipment definition name
	 */
	public String getEquipmentDefinition(CoreNode eqNode)
	{
		// Keeps the text after the last '/', e.g. "/defs/ahu/AHU1" gives "AHU1"; with no '/',
		// lastIndexOf returns -1 and the whole string is returned.
		String defFullPath = eqNode.getAttribute(CoreNode.DEFINITION);
		return defFullPath.substring(defFullPath.lastIndexOf('/') + 1);
	}

	@Override
	protected Class getTargetObjectClass()
	{
		return CoreNode.class;
	}

	private class ParameterMismatchProcessor implements ParameterUpload.ParameterMismatchConsumer
	{
		/**
		 * Current equipment, set by setLocation before any process or outputVersion call that
		 * reads it.
		 */
		private CoreNode loc;
		private Context myContext;
		/**
		 * Error passed in by setError; outputVersion folds its message into the reason text.
		 */
		private Exception exception = null;
		private String reasonStr = null;
		private boolean isVersionWrittenOut = false;

		public ParameterMismatchProcessor(Context context)
		{
			myContext = context;
		}

		public void process(CoreNode node, String exp, String dbVal, String fieldVal) throws Exception
		{
			if (!exp.contains("_VERSION_"))		// see that only flagged items are output, not the paramStamp version numbers
			{
				String dir = ""; // shows the direction of the parameter mismatch
				// The direction marker is left empty for CMNET equipment. Otherwise ">>>" means
				// the parameter or property group needs writing and "<<<" means it does not.
				// Detail rows always carry an empty reason.
				if (!loc.isInCategory(NodeType.PROTOCOL_CMNET))
				{
					boolean parNeedsWriting = CoreNode.getParOrPropGroupNeedsWriting(node);
					dir = parNeedsWriting ? ">>>" : "<<<";
				}
				setFields(exp, dbVal, dir, fieldVal, "");
				testAndOutput(myContext, "parameter-mismatch", loc, loc);
			}
		}

		/**
		 * Returning false tells the upload not to commit anything; this report only reads
		 * mismatches.
		 */
		public boolean doCommit()
		{
			return false;
		}

		public void setError(Exception e)
		{
			exception = e;
		}

		public void setReasonStr(String reasonStr)
		{
			this.reasonStr = reasonStr;
		}

		private void setFields(String exp, String dbVal, String resolveDirVal, String fieldVal, String reasonStr)
		{
			expression.setValue(exp);
			dbValue.setValue(dbVal);
			resolveDir.setValue(resolveDirVal);
			fieldValue.setValue(fieldVal);
			reason.setValue(reasonStr);
		}

		/**
		 * Switching equipment clears the previous unit's error, reason and written-out flag, so
		 * nothing carries over between units.
		 */
		public void setLocation(CoreNode location)
		{
			loc = location;
			clearState();
		}

		private void clearState()
		{
			isVersionWrittenOut = false;
			exception = null;
			reasonStr = null;
		}

		/**
		 * Writes one version row for the current equipment. For BACnet equipment the stamps are
		 * first converted to display text using the operator's locale and date and time formats.
		 * The field stamp is converted only when present. A stored exception message becomes the
		 * reason, or is appended to the given reason on a new line. A "_SYNC_VERSION_" row is
		 * labelled "Resolve_Time" and has its field version and reason blanked.
		 */
		public void outputVersion(String expression, String dbVersion, String fieldVersion, String reasonStr) throws Exception
		{
			if (loc.isInCategory(NodeType.PROTOCOL_BACNET))
			{
				Locale locale = loc.getSession().getOperator().getUserLocale();
				int timeFormat = loc.getSession().getUserSession().getTimeFormat();
				int dateFormat = loc.getSession().getUserSession().getDateFormat();

				dbVersion = ((CoreBACnetEquipmentNode)loc).convertParStampToString(locale, dbVersion, dateFormat, timeFormat);
				if (fieldVersion != null)
					fieldVersion = ((CoreBACnetEquipmentNode)loc).convertParStampToString(locale, fieldVersion, dateFormat, timeFormat);
			}

			if (exception != null)
			{
				if (reasonStr == null)
					reasonStr = exception.getMessage();
				else
					reasonStr += System.getProperty("line.separator") + exception.getMessage();
			}

			String version_label = lookupText("Last_Change");
			if ("_SYNC_VERSION_".equals(expression))
			{
				version_label = lookupText("Resolve_Time");
				fieldVersion = "";
				reasonStr = "";
			}
			setFields(version_label, dbVersion, "", fieldVersion, reasonStr);
			testAndOutput(myContext, "parameter-mismatch", loc, loc);
			isVersionWrittenOut = true;
		}

		public String lookupText(String msgCode)
		{
			return staticText.lookup(msgCode);
		}

		public String lookupReason(String msgCode)
		{
			return infoResources.lookup(msgCode);
		}

		/**
		 * Builds the message key from the status key, e.g. "controller_status_short_" followed by
		 * that key.
		 */
		private String lookupStatusMessage(DiscoveryState status)
		{
			//noinspection HardCodedStringLiteral
			return networkMessagesText.lookup("controller_status_short_" + status.getKey());
		}

		public boolean getIsVersionWrittenOut()
		{
			return isVersionWrittenOut;
		}
	}

	private static class UploadWalker extends TreeWalker
	{
		private ParameterMismatchProcessor processor;
		private boolean showDetails = false;

		public UploadWalker(ParameterMismatchProcessor consumer, boolean showParameters)
		{
			super(true);
			processor = consumer;
			showDetails = showParameters;
		}

		protected void process(CoreNode node) throws Exception
		{
			// Node types 2 and 71 are replaced by their TARGET node before the category test.
			if (node.getNodeType() == 2 || node.getNodeType() == 71)		// follow aliases to their target
				node = node.getCoreNodeAttribute(CoreNode.TARGET);
			// Equipment nodes are evaluated here and never descended. Other nodes recurse through
			// their sorted children chosen by tree, and nodes in neither tree are not descended.
			if (node.isInCategory(8192) || node.isInCategory(64) || node.isInCategory(1048576))
			{
				boolean doShowDetails = showDetails;
				boolean talkToField = true;

				CoreEquipmentNode eqNode = (CoreEquipmentNode) node.findMyEquipment();

				FieldStatusChecker checker = new FieldStatusChecker(eqNode);
				DiscoveryState status = checker.getStatus();

				// Only these five statuses count as reachable; any other status disables field
				// access and detail rows.
				if (status == DiscoveryState.CONFIRMED || status == DiscoveryState.MISMATCH_DRIVER_PARAMS || status == DiscoveryState.MISMATCH_PARAMETERS || status == DiscoveryState.NEEDS_DOWNLOAD_PARAMS || status == DiscoveryState.NEEDS_DOWNLOAD_SCHEDS)
					talkToField = true;
				else {                                              //not online, don't talk to field
					talkToField = false;
					doShowDetails = false;
				}

				String dbVersion = eqNode.getParStampValue();
				String syncVersion = eqNode.getSyncParStampValue();
				String reasonStr = null;
				// The status message becomes the reason for every status except CONFIRMED and
				// NEEDS_DOWNLOAD_SCHEDS.
				if (status != DiscoveryState.CONFIRMED && status != DiscoveryState.NEEDS_DOWNLOAD_SCHEDS)
					reasonStr = processor.lookupStatusMessage(status);
				// Stays UNKNOWN when the field is not contacted, which makes such equipment
				// reported below.
				ParSyncStatus parState = ParSyncStatus.UNKNOWN;
				if (talkToField)
				{
					parState = eqNode.areParametersInSync(eqNode);
					// A failed or unknown sync check replaces any status reason and suppresses
					// details. A version mismatch only supplies its reason when no status reason
					// exists.
					if (parState == ParSyncStatus.UNKNOWN || parState == ParSyncStatus.COMM_FAILED)
					{
						reasonStr = processor.lookupReason("i4009s");
						doShowDetails = false;
					}
					else if (parState == ParSyncStatus.VERSION_MISMATCH && reasonStr == null)
						reasonStr = processor.lookupReason("i4008s");
				}

				// Anything but GOOD is reported. A GOOD unit can still be reported by the two
				// checks that follow.
				boolean reportOnItem = parState != ParSyncStatus.GOOD;

				if (!reportOnItem && status == DiscoveryState.CONFIRMED)	// mark the equipment for a parameter download if it has orphaned pflags
				{
																			// report it only if the parameters have orphaned pflags
					reportOnItem = doesItemHaveOrphanedPflags(eqNode);
					// The reason is assigned even when no node needing writing is found, but it is
					// only used if reportOnItem ends up true.
					reasonStr = processor.lookupText("Needs_Parameter_Download");
					if (reportOnItem)
						FieldUtility.markForParamDownload(eqNode);

				}

				if (!reportOnItem && status == DiscoveryState.NEEDS_DOWNLOAD_PARAMS)			// status says the parameters need downloading
				{
					// The row is always reported here. Details are dropped when the equipment
					// itself needs writing or is CMNET.
					if (eqNode.getParNeedsWriting() || eqNode.isInCategory(NodeType.PROTOCOL_CMNET))
						doShowDetails = false;
					reasonStr = processor.lookupText("Needs_Parameter_Download");
					reportOnItem = true;
				}

				if (reportOnItem)
				{
					// The field stamp is read again after the sync check and only when the field
					// is contacted. It is null otherwise, so outputVersion skips converting it.
					String fieldVersion = talkToField ? eqNode.getParStampValue() : null;
					// setLocation clears the stored reason, so the reason must be set after it.
					processor.setLocation(eqNode);
					processor.setReasonStr(reasonStr);
					// Version rows come before detail rows, and each is written only if its stamp
					// exists.
					if (dbVersion != null)
						processor.outputVersion("_VERSION_", dbVersion, fieldVersion, reasonStr);
					if (syncVersion != null)
						processor.outputVersion("_SYNC_VERSION_", syncVersion, fieldVersion, reasonStr);
					if (doShowDetails)
						ParameterUpload.getDetailsList(eqNode, false, false, processor);
				}
			}
			else if (node.isInTree(2))	// check subtree
				walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32)));
			else if (node.isInTree(1))	// check subtree
				walkChildrenList(CoreNode.sort(node.getChildrenByCategory(16)));
		}

		/**
		 * Returns true as soon as any node in the equipment subtree reports that its parameters
		 * need writing.
		 */
		private boolean doesItemHaveOrphanedPflags(CoreEquipmentNode eqNode) throws TreeWalkerException
		{
			FindPflagWalker walker = new FindPflagWalker();
			walker.start(eqNode);
			return walker.foundPflag;
		}

		private class FindPflagWalker extends TreeWalker
		{
			public boolean foundPflag = false;

			/**
			 * Once a node is found, later calls return at once. Children are walked only below
			 * nodes that do not need writing.
			 */
			protected void process(CoreNode node) throws TreeWalkerException
			{
				if (foundPflag)
					return;
				if (node.getParNeedsWriting())
					foundPflag = true;
				else
					walkChildrenList(node.getChildren());
			}
		}
	}
}
