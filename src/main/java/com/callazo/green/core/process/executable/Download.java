/*
 * Implements the "download" console command, which picks one action from its first argument. It
 * can show, count or clear the download task queues, mark nodes and start or resume downloads
 * through a Downloader, and push memory, parameters, boot or main firmware straight to a device.
 * It can also manage progress-reporting controllers and switch two process-wide flags: fake field
 * comms and auditing. builtinMain routes everything. Queue work goes through a Downloader opened
 * on the node's user session and closed in a finally block. Direct device work opens a
 * CoreDataSession, maps the node into it, connects, binds the device statically, runs a device
 * utility, removes the binding and writes an audit comment. Controllers made by "progress" live in
 * a static map that all invocations share.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DownloadProcessorFactory;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.NetworkActionCommander;
import com.callazo.green.core.download.NetworkAuditor;
import com.callazo.green.core.download.NetworkQueueIntegrityChecker;
import com.callazo.green.core.download.NetworkServiceRequest;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.MarkParNeedsWritingExpandDeviceDownloadAction;
import com.callazo.green.core.download.impl.NetworkTaskControllerImpl;
import com.callazo.green.core.download.impl.NetworkTaskImplFactory;
import com.callazo.green.core.download.impl.NetworkTaskListenerImpl;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;
import com.callazo.green.core.gcp.Gen5DeviceUtilities;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.gcp.NoOpProgressReporter;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Download extends CoreBuiltinBase
{
	/**
	 * Used only to log caught exceptions, and only when its general flag is set.
	 */
	private static final CJTrace trace = new CJTrace(Download.class);

	/**
	 * The static block fills this descriptor once. Its usage text is the normal-user help, so
	 * developer subcommands never appear in the registered usage.
	 */
	public static final CoreProcInfo info = new CoreProcInfo();
	/**
	 * Progress controllers keyed by the caller-supplied id. The map is static, so entries outlive
	 * the command that created them. Only "ctrls clear" removes them.
	 */
	private static Map<String, NetworkTaskController> ctrlHashMap;

	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		info.userPriv = 211;
		info.description = "Download utilities";
		info.usage = getDownloadHelp(CoreProcInfo.USERTYPE_NORMAL);
		ctrlHashMap = new HashMap<String, NetworkTaskController>();
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * Builds the help text. The developer block is appended only when the type is
	 * USERTYPE_DEVELOPER, so normal users see just the eight basic lines.
	 */
	private static String getDownloadHelp(CoreProcInfo.UserType type)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("download [enum] ................................... shows all up/download tasks\r\n");
		buf.append("download <m|p|s>   ........................... marks and downloads current node\r\n");
		buf.append("download clear [<memq>|<nodeq>] ... clears the memq, nodeq, or both task queues\r\n");
		buf.append("download failure <clear|enum> .............. show the failures list or clear it\r\n");
		buf.append("download memq  .............................. shows the in memory download list\r\n");
		buf.append("download nodeq .............................. shows the node task download list\r\n");
		buf.append("download tasks ................. lists the contents of controller exposed tasks\r\n");
		buf.append("download count ..... returns the number of items in the active or pending state\r\n");
		if (type == CoreProcInfo.USERTYPE_DEVELOPER)
		{
			buf.append("download mark [<m|p|u|v|s|b> [<path>] ] ............... mark nodes for download\r\n");
			buf.append("download markall [<m|p|u|v|s|b> [<path>] ] ..... recursively marks for download\r\n");
			buf.append("download go ..............................commence downloading the marked nodes\r\n");
			buf.append("download mpxboot [<node> <filename>]  ............... download the boot program\r\n");
			buf.append("download mpxmain [<node> <filename>]  .............. download the main firmware\r\n");
			buf.append("download setterm [<blockname>]  ........... block name to terminate RP sequence\r\n");
			buf.append("download me [<m|p|s|b>] ................................ downloads current node\r\n");
			buf.append("download allfromhere [m|p|s|b] ..... marks and downloads all from this location\r\n");
			buf.append("download par [<m|p|u|v|s|b> [<path>] ] ........ launches a download in parallel\r\n");
			buf.append("download delete <path> ................... delete pending download task by path\r\n");
			buf.append("download progress start <ctrl id> <path> . initiate progress reporting for path\r\n");
			buf.append("download progress stop <ctrl id> <path> ....... end progress reporting for path\r\n");
			buf.append("download ctrls <list|clear> .... lists or clears all known download controllers\r\n");
			buf.append("download resume [<path>] ............... resumes a download marked as suspended\r\n");
			buf.append("download pause [<path>] ................. suspends a download marked as pending\r\n");
			buf.append("download cancel [<path>] ................ suspends a download marked as pending\r\n");
			buf.append("download fakefield [<on|off>] .. The download service will use fake field comms\r\n");
			buf.append("download audit [<on|off>] .................... turn download auditing on or off\r\n");
			buf.append("download preserve <path> ..... executes the preserve history part of a download\r\n");
			buf.append("download genpayload ....................... generate a J5 download payload file\r\n");
			buf.append("download payload ...... generate a J5 payload file and download it to J5 module\r\n");
			buf.append("download scan ........................................... runs the cleanup task\r\n");
		}
		return (buf.toString());
	}

	/**
	 * Picks what the listing and clearing helpers act on: MEMQ is the in-memory request queue,
	 * NODEQ is the task nodes in the database, and ENUM means both.
	 */
	private static enum QueueScope
	{
		MEMQ, NODEQ, ENUM
	}

	/**
	 * An inner class, so it prints to the stdout of the Download instance that created it. A
	 * controller stored in the static map keeps reporting there after the command returns. Failure
	 * details win over stage details, and network results print on their own whenever present.
	 */
	private class DownloadCommandNetworkTaskListenerImpl extends NetworkTaskListenerImpl
	{
		public void update(NetworkTask task)
		{

			if (task.getFailureDetails() != null)
			{
				stdout.println("Id=[" + task.getId() + "]:" + task.getFailureDetails());
			}
			else if (task.getStageDetails() != null)
			{
				stdout.println("Id=[" + task.getId() + "]:" + task.getStageDetails());
			}

			if (task.getNetworkResults() != null)
			{
				stdout.println(task.getNetworkResults().displayDetailResults());
			}
		}
	}

	/**
	 * Reads the first argument and routes it. Basic commands run for every user. Any other keyword
	 * needs a developer user, or it fails with exit code 2. Most branches return 0, and any
	 * exception thrown by a branch is caught, printed and also returns 0.
	 */
	@Override
	public int builtinMain()
	{
		// With no argument at all the command defaults to listing both queues.
		String what = nextStringArg(null);
		try
		{
			if (what == null)
				what = "enum";

			// The flag words m, p, s, ms and mps are checked before any keyword, so "download ms"
			// marks and downloads the current node with the set parsed from "MS". An empty word
			// keeps MEMORY_BBMD.
			if (matchesSet(what))
			{
				TaskSet taskSet = getTaskFromString(what, TaskSet.MEMORY_BBMD);
				return (doBasicDownload(taskSet));
			}

			// The branches from here to "count" run for every user. Each returns 0, even when the
			// helper only printed help because it got an unexpected argument.
			if (what.equals("scan"))
			{
				doScan();
				return (0);
			}

			else if (what.equals("preserve"))
			{
				performPreserveHistory();
				return (0);
			}

			else if (what.equals("enum"))
			{
				performQueueCommand(QueueScope.ENUM);
				return (0);
			}

			else if (what.equals("failure"))
			{
				clearDownloadFailures();
				return (0);
			}

			else if (what.equals("clear"))
			{
				performClearCommand();
				return (0);
			}

			else if (what.equals("memq"))
			{
				performQueueCommand(QueueScope.MEMQ);
				return (0);
			}

			else if (what.equals("nodeq"))
			{
				performQueueCommand(QueueScope.NODEQ);
				return (0);
			}

			else if (what.equals("tasks"))
			{
				performControllerTaskDump();
				return (0);
			}

			else if (what.equals("count"))
			{
				performDownloadCount();
				return (0);
			}

			else if (!CoreProduct.isDeveloper(getUser()))
			{
				// Non-developers stop here with exit code 2, so none of the developer-only
				// keywords below are reachable for them.
				stderr.println("Can not execute download " + what + ".  Command format does not exist.");
				return (2);
			}
			else if (!CoreProduct.isDeveloper(getUser()))
			{
				return (0);
			}
			else if (what != null)
			{
				// Direct memory download. Category 256 nodes use the BACnet utility with a static
				// binding around the call. Category 524288 nodes use the Exec6 utility, calling
				// downloadMemory and then downloadMemoryEnd. A node in neither category downloads
				// nothing but still gets the audit comment.
				if (what.equals("memory"))
				{
					CoreNode node = nextNodeArg();

					// getCorrespondingCoreNode re-fetches the node in this new session. The
					// session closes when the branch ends, including on an exception.
					try (CoreDataSession session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5))
					{
						node = session.getCorrespondingCoreNode(node);

						stdout.println("Downloading memory.  This could take a while...");

						if (node.isInCategory(256))
						{
							Connection connection = ConnectionManager.connectTo(node).getConnection();

							CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
							BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(connection, device);
							// The binding is made before the utility talks to the device and
							// removed right after, in that order.
							StaticBindingUtility.bindDevice(device);
							util.downloadMemory(node, null);
							StaticBindingUtility.removeBindingIfNecessary(device);
						}
						else if (node.isInCategory(524288))
						{
							Exec6DeviceUtilities util = new Exec6DeviceUtilities(ConnectionManager.connectTo(node).getConnection(), new NoOpProgressReporter());
							util.downloadMemory(node);
							util.downloadMemoryEnd(node);
							stdout.println("NOTE: no fbs were downloaded with this command! only memory.");
						}

						// The device is looked up again so the audit entry is attached to the
						// device even when the argument was equipment under it.
						CoreNode device = node.findMyDevice();
						AuditLog.logComment(getUser().getOperator(), device, "Downloaded memory through console command");
					}

					return (0);
				}

				else if (what.equals("mnof"))
				{
					// Memory without firmware. There is no category check, so the node must be
					// under a CoreHWDevice and connectable through the BACnet utility, or the cast
					// or call throws.
					CoreNode node = nextNodeArg();

					stdout.println("Downloading memory.  NO FIRMWARE will be downloaded.  This could take a while...");
					try (CoreDataSession session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5))
					{
						node = session.getCorrespondingCoreNode(node);
						CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
						Connection connection = ConnectionManager.connectTo(node).getConnection();

						BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(connection, device);
						StaticBindingUtility.bindDevice(device);

						util.downloadMemoryNoFirmware(node);

						StaticBindingUtility.removeBindingIfNecessary(device);

						AuditLog.logComment(getUser().getOperator(), device, "Downloaded memory (NO FIRMWARE) through console command");
					}
					return (0);
				}

				else if (what.equals("parameters"))
				{
					// Parameter download. The BACnet path casts the node itself to
					// CoreEquipmentNode, so there it must be an equipment node. Unlike "memory",
					// the audit entry is logged against the node, not its device.
					CoreNode node = nextNodeArg();

					stdout.println("Downloading parameters to " + node);

					try (CoreDataSession session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5))
					{
						node = session.getCorrespondingCoreNode(node);

						if (node.isInCategory(256))
						{
							CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
							Connection connection = ConnectionManager.connectTo(node).getConnection();

							BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(connection, device);
							StaticBindingUtility.bindDevice(device);

							util.downloadEquipmentParameters((CoreEquipmentNode)node);

							StaticBindingUtility.removeBindingIfNecessary(device);
						}
						else if (node.isInCategory(524288))
						{
							Exec6DeviceUtilities util = new Exec6DeviceUtilities(ConnectionManager.connectTo(node).getConnection(), new NoOpProgressReporter());
							util.downloadEquipmentParameters(node);
						}

						AuditLog.logComment(getUser().getOperator(), node, "Downloaded parameters through console command");
					}
					return (0);
				}

				else if (what.equals("setterm"))
				{
					stderr.println("Setting terminal microblock has been disabled");
					return (0);
				}

				else if (what.equals("mpxboot"))
				{
					// mpxboot and mpxmain use the node as given, without mapping it into a new
					// session. The filename is optional. When it is null the audit text omits it.
					// When it is given, for example "x.bin", the text reads "Downloaded boot
					// (file: x.bin) through console command".
					CoreNode node = nextNodeArg();
					String filename = nextStringArg(null);

					stdout.println("Downloading boot.  This could take a while...");

					CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
					Connection connection = ConnectionManager.connectTo(node).getConnection();
					MpxDeviceUtilities util = new MpxDeviceUtilities(connection);
					StaticBindingUtility.bindDevice(device);
					util.downloadMpxBoot(device, filename);
					StaticBindingUtility.removeBindingIfNecessary(device);

					AuditLog.logComment(getUser().getOperator(), device, "Downloaded boot" + (filename == null ? "" : " (file: " + filename + ")") + " through console command");
					return (0);
				}

				else if (what.equals("mpxmain"))
				{
					CoreNode node = nextNodeArg();
					String filename = nextStringArg(null);

					stdout.println("Downloading main.  This could take a while...");

					CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
					Connection connection = ConnectionManager.connectTo(node).getConnection();
					MpxDeviceUtilities util = new MpxDeviceUtilities(connection);
					StaticBindingUtility.bindDevice(device);
					util.downloadMpxMain(device, filename, true);
					StaticBindingUtility.removeBindingIfNecessary(device);

					AuditLog.logComment(getUser().getOperator(), device, "Downloaded main" + (filename == null ? "" : " (file: " + filename + ")") + " through console command");
					return (0);
				}

				else if (what.equals("markall"))
				{
					// The flags argument is read before the path, as in "download markall p
					// <path>". With no flags the set falls back to MEMORY.
					String flags = nextStringArg("");
					CoreNode node = nextNodeArg();
					TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY);
					handleMarkAll(node, taskSet);
					stdout.println("Done marking devices/equipment for download.");
					return (0);
				}

				else if (what.equals("allfromhere"))
				{
					// Adds pending tasks recursively from the current node, so they need no later
					// "go". mark and markall add suspended tasks instead.
					String flags = nextStringArg("");
					TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY);
					handleAllFromHere(taskSet);
					return (0);
				}

				else if (what.equals("mark"))
				{
					// Marks one node as suspended, then echoes the raw flags text, not the parsed
					// TaskSet.
					String flags = nextStringArg("");
					CoreNode node = nextNodeArg();
					TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY);
					handleMark(node, taskSet);
					stdout.println("Marked " + node + " for " + flags);
					return (0);
				}

				else if (what.equals("markd"))
				{
					//hidden command 

					String flags = nextStringArg("");
					CoreNode node = nextNodeArg();
					// Unlike mark, this builds the masker from the raw flags without upper-casing
					// them, bypasses Downloader and writes no audit entry.
					NetworkActionCommander.requestSuspendedDownloadNoAudit(new NetworkTaskId(node), new DownloadTaskMasker(flags), node.getSession());
					stdout.println("Marked " + node + " for " + flags);
					return (0);
				}

				else if (what.equals("go"))
				{
					// Resumes every suspended task by applying the resume action with TASKS_ALL at
					// the current node.
					handleDownloadAllMarked();
					return (0);
				}


				else if (what.equals("me"))
				{
					// Flags default to MEMORY_BBMD. A third argument of "true", in any case,
					// selects the blocking variant. Anything else, or nothing, only queues the
					// download. Either handler's boolean result is ignored and 0 is returned.
					String flags = nextStringArg(null);
					TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY_BBMD);
					boolean option = nextStringArg("false").equalsIgnoreCase("true");
					if (option == true)
					{
						handleDownloadNodeAndWait(currentNode, taskSet);
						return (0);
					}

					handleDownloadNode(currentNode, taskSet);
					return (0);
				}

				else if (what.equals("par"))
				{
					// The path string goes straight into a NetworkTaskId without being resolved
					// against the current node. With no flags the set is MEMORY_BBMD.
					String flags = nextStringArg(null);
					String path = nextStringArg(null);
					TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY_BBMD);

					NetworkActionCommander.requestPendingDownload(new NetworkTaskId(path), new DownloadTaskMasker(taskSet), false, false);
					return (0);
				}

				else if (what.equals("progress"))
				{
					// Looks up the controller for the id, or creates and stores one with a
					// printing listener. This happens before start or stop is checked, so even an
					// invalid subcommand leaves a new controller in the map.
					String startOrStop = nextStringArg(null);
					String ctrlId = nextStringArg(null);
					String path = nextStringArg(null);

					NetworkTaskController thisNwCtrl = ctrlHashMap.get(ctrlId);

					if (thisNwCtrl == null)
					{
						DownloadCommandNetworkTaskListenerImpl factoryListener = new DownloadCommandNetworkTaskListenerImpl();
						thisNwCtrl = new NetworkTaskControllerImpl(new NetworkTaskImplFactory(), factoryListener, ctrlId, getUser());
						ctrlHashMap.put(ctrlId, thisNwCtrl);
					}

					if ("start".equals(startOrStop))
					{
						// The path is resolved from the current node and must name a CoreHWDevice,
						// or the cast throws. The task returned by getTask is not kept here.
						CoreHWDevice deviceToDownloadNode = (CoreHWDevice)currentNode.evalToNode(path);
						thisNwCtrl.getTask(new NetworkTaskId(deviceToDownloadNode));
						return (0);
					}
					else if ("stop".equals(startOrStop))
					{
						// Unregisters the controller but leaves its map entry, so a later
						// "progress" call with the same id finds that same controller.
						thisNwCtrl.unregister();
						return (0);
					}

					doDownloadHelp();
					return (0);
				}

				else if (what.equals("ctrls"))
				{
					String cmd = nextStringArg(null);
					if ("list".equals(cmd))
					{
						// Prints only the ids of the stored controllers, in HashMap iteration
						// order.
						Collection<NetworkTaskController> ctrlSet = ctrlHashMap.values();
						for (NetworkTaskController ntCtrlr : ctrlSet)
						{
							stdout.println("   CtrlId: " + ntCtrlr.getId());
						}
						return (0);
					}

					else if ("clear".equals(cmd))
					{
						Collection<NetworkTaskController> ctrlSet = ctrlHashMap.values();
						for (NetworkTaskController ntCtrlr : ctrlSet)
						{
							ntCtrlr.unregister();
							stdout.println("   CtrlId: " + ntCtrlr.getId() + " unregistered.");
						}
						// The map is cleared only after the loop, so the loop never iterates a
						// values view that is changing under it.
						ctrlHashMap.clear();
						return (0);
					}

					doDownloadHelp();
					return (0);
				}


				else if (what.equals("pause") || what.equals("resume") || what.equals("cancel"))
				{
					// Pause, resume and cancel all share one handler, which receives the keyword
					// itself to pick the action.
					CoreNode node = nextNodeArg();
					handleResumeSuspendCancel(node, what);
					stdout.println("Done with " + what + " of devices/equipment for download.");
					return (0);
				}

				else if (what.equals("delete"))
				{
					// Removes a queued task by its path string. No node lookup or audit is done.
					String path = nextStringArg(null);
					DownloadQueueManager dlQm = DownloadQueueManager.getInstance();
					dlQm.clearDownloadTaskForPath(path);
					return (0);
				}

				else if (what.equals("fakefield"))
				{
					// A missing argument counts as on, and any value other than "on" counts as
					// off. Both mock flags are static and set together, so every later download in
					// the process is affected.
					String enableStr = nextStringArg(null);
					boolean enable = enableStr == null || "on".equals(enableStr);
					DownloadProcessorFactory.USE_MOCK = enable;
					DownloadProcessorFactory.USE_REALTIME_MOCK = enable;
					return (0);
				}
				else if (what.equals("audit"))
				{
					String enableStr = nextStringArg(null);
					// Same on/off rule as fakefield, applied to the static audit switch.
					NetworkAuditor.ENABLE_AUDIT = enableStr == null || "on".equals(enableStr);
					return (0);
				}
				else if (what.equals("genpayload"))
				{
					performGeneratePayload(currentNode);
					return 0;
				}
				else if (what.equals("payload"))
				{
					performDownloadPayload(currentNode);
					return 0;
				}
				else if (what.equals("help"))
				{
					doDownloadHelp();
					return (0);
				}

				else
				{
					// Unknown developer keywords print an error but still return 0.
					stdout.println("error - don't know how to download " + what);
					return (0);
				}
			}



			stdout.println("download what?");
			return (2);
		}
		catch (Exception e)
		{
			// Any exception from a branch ends up here, is logged when tracing is on, and is
			// echoed to stdout.
			if (trace.general) trace.error("Download failed: ", e);
			stdout.println("Download failed: " + e);
			return (0);
		}
	}

	/**
	 * Same sequence as the BACnet memory branch, but the utility comes from
	 * Gen5DeviceUtilities.createUtility. There is no category check, and the audit entry goes on
	 * the node.
	 */
	private void performDownloadPayload(CoreNode node) throws Exception
	{
		try (CoreDataSession session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5))
		{
			node = session.getCorrespondingCoreNode(node);
			CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
			Connection connection = ConnectionManager.connectTo(node).getConnection();

			BACnetDeviceUtilities util = Gen5DeviceUtilities.createUtility(connection, device);
			StaticBindingUtility.bindDevice(device);

			util.downloadMemory(node, null);

			StaticBindingUtility.removeBindingIfNecessary(device);

			AuditLog.logComment(getUser().getOperator(), node, "Downloaded memory through console command");
		}
	}

	/**
	 * Builds the payload in memory and writes it to the system directory, with no static binding.
	 * The cast needs Gen5DeviceUtilities.createUtility to return that type. For reference name
	 * "ahu1" the file is test_ahu1.payload. Files.write replaces any earlier file with that name.
	 */
	private void performGeneratePayload(CoreNode node) throws Exception
	{
		try (CoreDataSession session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5))
		{
			node = session.getCorrespondingCoreNode(node);
			CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
			Connection connection = ConnectionManager.connectTo(node).getConnection();

			BACnetDeviceUtilities util = Gen5DeviceUtilities.createUtility(connection, device);

			ByteArrayOutputStream payloadOutputStream = ((Gen5DeviceUtilities)util).generatePayload(node);

			Path path = java.nio.file.Paths.get(Core.getSystemDirectory().toString(), "test_" + node.getReferenceName() + ".payload");
			Files.write(path, payloadOutputStream.toByteArray());

			stdout.println("Payload file generated at: " + path.toAbsolutePath());
		}
	}

	/**
	 * The Downloader is closed in finally, whether or not the resume action throws.
	 */
	private void handleDownloadAllMarked() throws IllegalNetworkTaskException
	{
		Downloader downloader = new Downloader(currentNode.getSession().getUserSession());
		try
		{
			downloader.getResumeAction(TaskSet.NONE).performActionSingly(getCurrentNode(), Downloader.TASKS_ALL);
		}
		finally
		{
			downloader.close();
		}
	}

	/**
	 * Node type 68 is handled by applying the suspended action to AFFECTED_SCHEDULES. Any other
	 * node is narrowed by selectNodeToMark. A null result, which has already printed its reason,
	 * becomes an IllegalNetworkTaskException.
	 */
	private void handleMark(CoreNode node, TaskSet taskSet) throws IllegalNetworkTaskException
	{
		Downloader downloader = new Downloader(node.getSession().getUserSession());
		try
		{
			if (node.getNodeType() == 68)
			{
				downloader.getAddSuspendedAction(taskSet).performActionSingly(node, Downloader.AFFECTED_SCHEDULES);
			}
			else
			{
				CoreNode selected = selectNodeToMark(node, taskSet);
				if (selected == null)
					throw new IllegalNetworkTaskException("Could not select appropriate node for task set.");
				DownloadAction action = downloader.getAddSuspendedAction(taskSet);
				action.performAction(selected);
			}
		}
		finally
		{
			downloader.close();
		}
	}

	/**
	 * When the set is not device-only and the node is in category 1048576 or 8192, or inside
	 * equipment, only the enclosing equipment is marked. Otherwise every device found recursively
	 * from the node is marked.
	 */
	private void handleMarkAll(CoreNode node, TaskSet taskSet) throws IllegalNetworkTaskException, CoreNotFoundException
	{
		Downloader downloader = new Downloader(node.getSession().getUserSession());
		try
		{
			if (!taskSet.isDeviceOnly() && (node.isInCategory(1048576) || node.isInCategory(8192) || node.isInEquipment()))
			{
				CoreEquipmentNode equipment = (CoreEquipmentNode)node.findMyEquipment();
				downloader.getAddSuspendedAction(taskSet).performActionSingly(equipment, Downloader.EQUIPMENT);
			}
			else
			{
				downloader.getAddSuspendedAction(taskSet).performActionRecursively(node, Downloader.DEVICES);
			}
		}
		finally
		{
			downloader.close();
		}
	}

	/**
	 * Nodes in category 1048576 or 8192, or inside equipment, take the first branch whatever the
	 * keyword. Only the remaining nodes dispatch to the suspend, resume or cancel action with
	 * TaskSet.NONE.
	 */
	private void handleResumeSuspendCancel(CoreNode node, String what) throws IllegalNetworkTaskException, CoreNotFoundException
	{
		Downloader downloader = new Downloader(node.getSession().getUserSession());
		try
		{
			if (node.isInCategory(1048576) || node.isInCategory(8192) || node.isInEquipment())
			{
				CoreEquipmentNode equipment = (CoreEquipmentNode)node.findMyEquipment();
				downloader.getAddSuspendedAction(TaskSet.NONE).performActionSingly(equipment, Downloader.EQUIPMENT);
			}
			else if ("pause".equals(what))
			{
				downloader.getSuspendAction(TaskSet.NONE).performActionSingly(node, Downloader.DEVICES);
			}
			else if ("resume".equals(what))
			{
				downloader.getResumeAction(TaskSet.NONE).performActionSingly(node, Downloader.DEVICES);
			}
			else if ("cancel".equals(what))
			{
				downloader.getCancelAction(TaskSet.NONE).performActionSingly(node, Downloader.DEVICES);
			}
		}
		finally
		{
			downloader.close();
		}
	}

	/**
	 * A null or empty flags string keeps the given default. Otherwise the flags are upper-cased
	 * and parsed, so "ms" becomes DownloadTaskMasker("MS").toTaskSet().
	 */
	private TaskSet getTaskFromString(String flags, TaskSet taskSet)
	{
		if (flags != null && flags.length() > 0)
		{
			taskSet = (new DownloadTaskMasker(flags.toUpperCase())).toTaskSet();
		}
		return (taskSet);
	}

	/**
	 * Starts from currentNode rather than a path argument, so the result depends on where the
	 * console is positioned.
	 */
	private void handleAllFromHere(TaskSet taskSet) throws IllegalNetworkTaskException
	{
		Downloader downloader = new Downloader(currentNode.getSession().getUserSession());
		try
		{
			downloader.getAddPendingAction(taskSet).performActionRecursively(currentNode, Downloader.DEVICES);
		}
		finally
		{
			downloader.close();
		}
	}

	/**
	 * For a device-only set the enclosing device is chosen. Otherwise a CoreHWDevice is used as
	 * is, and any other node gives its enclosing equipment. When no such ancestor exists, the two
	 * messages are printed and null is returned.
	 */
	private CoreNode selectNodeToMark(CoreNode current, TaskSet taskSet)
	{
		try
		{
			if (taskSet.isDeviceOnly())
				return (current.findMyDevice());

			if (current instanceof CoreHWDevice)
				return (current);
			else
				return (current.findMyEquipment());
		}
		catch (CoreNotFoundException e)
		{
			stderr.println("Current location is not valid to download from.");
			stderr.println("You must be on/under a device, equipment, or driver page.");
		}

		return null;
	}

	/**
	 * A device-only set on a CoreHWDevice keeps the plain action. Because && binds tighter than
	 * ||, any other CoreHWDevice, and an equipment node with a non-device-only set, get the
	 * wrapping MarkParNeedsWritingExpandDeviceDownloadAction. Every other combination throws.
	 */
	private DownloadAction createCorrectActionForTask(CoreNode node, TaskSet taskSet, DownloadAction action)
		throws IllegalNetworkTaskException
	{
		if (taskSet.isDeviceOnly() && (node instanceof CoreHWDevice))
		{
			return action;
		}
		else if (!taskSet.isDeviceOnly() && node instanceof CoreEquipmentNode || node instanceof CoreHWDevice)
		{
			MarkParNeedsWritingExpandDeviceDownloadAction mpaction = new MarkParNeedsWritingExpandDeviceDownloadAction(action);
			return mpaction;
		}

		throw new IllegalNetworkTaskException("Task selection of " + taskSet + " is not allowed on this node. " + node);
	}

	/**
	 * helper method to strictly add a node to the queue
	 *
	 * @param node    which we suspect is a device or equipment node as a starting point
	 * @param taskSet which we want for the node in the queue
	 * @return true iff the node could be marked for download
	 * @throws IllegalNetworkTaskException when the node cannot be added to the queue
	 */
	private boolean handleDownloadNode(CoreNode node, TaskSet taskSet) throws IllegalNetworkTaskException
	{
		// The Downloader is closed in finally on every path, including the early false return.
		Downloader downloader = new Downloader(node.getSession().getUserSession());
		try
		{
			// A null selection has already printed why, so false is returned quietly and
			// doBasicDownload turns it into exit code 2.
			CoreNode selected = selectNodeToMark(node, taskSet);
			if (selected == null)
			{
				return false;
			}
			DownloadAction action = downloader.getAddPendingAction(taskSet);
			DownloadAction myAction = createCorrectActionForTask(selected, taskSet, action);
			myAction.performAction(selected);
			stdout.println("Request has been made to download to " + selected + " using flags " + taskSet);
			return (true);
		}
		finally
		{
			downloader.close();
		}
	}

	/**
	 * helper method to strictly add a node to the queue and wait for it to complete
	 * only works for individual nodes
	 *
	 * @param node    which we suspect is a device or equipment node as a starting point
	 * @param taskSet which we want for the node in the queue
	 * @return true iff the node successfully downloaded
	 * @throws IllegalNetworkTaskException when the node cannot be added to the queue
	 * @throws CJSyncTimeoutException      when the node's download times out
	 */
	private boolean handleDownloadNodeAndWait(CoreNode node, TaskSet taskSet) throws IllegalNetworkTaskException, CJSyncTimeoutException
	{
		Downloader downloader = new Downloader(node.getSession().getUserSession());
		try
		{
			NetworkTask task;
			// The path is captured from the starting node, so the result messages name the node
			// the user ran from, not the one selected.
			String nodeName = node.getPath();
			CoreNode selected = selectNodeToMark(node, taskSet);
			if (selected == null)
			{
				return (false);
			}

			DownloadAction action = downloader.getAddPendingAction(taskSet);
			DownloadAction myAction = createCorrectActionForTask(selected, taskSet, action);
			myAction.performAction(selected);

			stdout.println("Request has been made to download to " + selected + " using flags " + taskSet);

			// The task is fetched before waiting so its wait state can be read once
			// waitForComplete returns. The cast follows the type that selectNodeToMark produced.
			if (selected instanceof CoreEquipmentNode)
			{
				task = downloader.getMonitoredTask((CoreEquipmentNode)selected);
			}
			else
			{
				task = downloader.getMonitoredTask((CoreHWDevice)selected);
			}
			downloader.waitForComplete();

			if (task.getWaitState().isFailure())
			{
				stderr.println(nodeName + " failed to download " + taskSet + ". " + task.getFailureDetails());
				return false;
			}

			stdout.println(nodeName + " has downloaded " + taskSet + " successfully.");
			return true;
		}
		catch (NetworkTaskNotFoundException e)
		{
			stdout.println("downloaded " + taskSet + " successfully, but can't retrieve status.");
			return true;
		}
		finally
		{
			downloader.close();
		}
	}


	/**
	 * Exit code 0 only when there is a current node and it was queued. A null node, a failed
	 * selection or any exception gives 2. The IllegalNetworkTaskException case adds a hint about
	 * existing higher-priority flags.
	 */
	private int doBasicDownload(TaskSet taskSet)
	{
		try
		{
			if (currentNode != null && handleDownloadNode(currentNode, taskSet))
				return (0);
			return (2);
		}
		catch (IllegalNetworkTaskException e)
		{
			stderr.println("Can not download to " + currentNode);
			stderr.println("The node may already be marked for download but with higher priority flags than the requested flag.");
			stderr.println();
			stderr.println("Details:");
			stderr.println(e.getMessage());
			stderr.println();
			return (2);
		}
		catch (Exception ex)
		{
			stderr.println("Can not download to " + currentNode);
			stderr.println("Error=" + ex.getMessage());
			stderr.println();
			return (2);
		}
	}

	/**
	 * Shows the developer block only to developer users, matching what they can run.
	 */
	private void doDownloadHelp()
	{
		CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;
		if (CoreProduct.isDeveloper(getUser()))
			type = CoreProcInfo.USERTYPE_DEVELOPER;
		stdout.println(getDownloadHelp(type));
	}

	/**
	 * Matching is exact and case-sensitive, so "M" or "sm" fall through to the keyword checks and,
	 * for a developer, end as "don't know how to download".
	 */
	private boolean matchesSet(String what)
	{
		String[] allowedset = new String[]{"mps","m","p","s","ms",""};
		for(String s:allowedset)
		{
			if(what.equals(s))
				return true;
		}
		return false;
	}

	private void clearDownloadFailures()
	{
		try
		{
			// The subcommand defaults to "unknown" and is lower-cased. So "CLEAR" works, and a
			// missing argument prints help.
			String runclass = nextStringArg("unknown").toLowerCase();
			if (runclass.equals("clear"))
			{
				Downloader downloader = new Downloader(getCurrentNode().getSession().getUserSession());
				try (CoreDataSession session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5))
				{
					// Both the Downloader and the session are released even if clearing fails. The
					// audit comment has no node because the whole list is affected.
					downloader.clearAllFailures(session);
					stdout.println("Failures list has been cleared.");
					AuditLog.logComment(getUser().getOperator(), null, "Cleared download failures list through console command");
				}
				finally
				{
					downloader.close();
				}
			}
			else if (runclass.equals("enum"))
			{
				// A temporary controller is used only to read tasks and is unregistered in
				// finally. The tasks are sorted by their natural order, and only those whose wait
				// state is a failure are printed.
				NetworkTaskController controller = new NetworkTaskControllerImpl();
				try
				{
					stdout.println("Failures:");
					List<NetworkTask> tasks = controller.getTasks();
					Collections.sort(tasks);
					for (NetworkTask task : tasks)
					{
						if (task.getWaitState().isFailure())
						{
							stdout.println("  " + task.getId().getPath() + " (" + task.getTaskSet() + ") " + task.getWaitState());
						}
					}
				}
				finally
				{
					controller.unregister();
				}
			}
			else
			{
				doDownloadHelp();
			}
		}
		catch (Exception e)
		{
			if (trace.general) trace.error("Invoke failed.", e);
			stdout.println("Invoke failed: " + e.toString());
		}
	}

	/**
	 * Loads the task nodes from the database, reads an optional wait-state filter (compared
	 * case-insensitively), and takes the in-memory requests from getMemQueueCopy. Each node is
	 * paired with the first request whose id path equals the node's TARGET attribute. A node with
	 * no such request prints as an orphan under NODEQ or ENUM.
	 */
	private void performEnum(QueueScope showWhat) throws CoreDatabaseException
	{
		try (CoreDataSession session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5))
		{
			List allDownloadTasks = DownloadQueueManager.getInstance().getAllDownloadTasks(session);
			String filter = nextStringArg("");
			List<ServiceWorkerFutureTask<NetworkServiceRequest>> allDownloadMemTasks = DownloadQueueManager.getMemQueueCopy();

			for (Object allDownloadTask : allDownloadTasks)
			{
				CoreNode child = (CoreNode)allDownloadTask;
				DownloadTaskMasker dlTm = new DownloadTaskMasker(child.getAttribute(CoreNode.TASK, ""));
				String downloadPathId = child.getAttribute(CoreNode.TARGET);

				if (!filter.equalsIgnoreCase(""))
				{
					if (!filter.equalsIgnoreCase(child.getAttribute(CoreNode.WAIT_STATE)))
						continue;
				}

				NetworkServiceRequest oReq = null;
				int index;
				// Linear search. The matching index is kept so the request can be removed after
				// printing.
				for (index = 0; index < allDownloadMemTasks.size(); index++)
				{
					final NetworkServiceRequest request = allDownloadMemTasks.get(index).getRequest();
					if (request.getId().getPath().equals(downloadPathId))
					{
						oReq = request;
						break;
					}
				}

				if (oReq != null)
				{
					if ((showWhat == QueueScope.ENUM) || (showWhat == QueueScope.NODEQ))
					{
						stdout.println("NODE:" + downloadPathId + " (" + child.getAttribute(CoreNode.WAIT_STATE) + ",pri=" + child.getAttribute(CoreNode.PRIORITY) + "," + dlTm + "," + (child.getBooleanAttribute(CoreNode.IS_BEING_DOWNLOADED, false) ? "active" : "inactive") + ",dbid=" + oReq.getDbid() + ")");
					}
					if ((showWhat == QueueScope.ENUM) || (showWhat == QueueScope.MEMQ))
					{
						stdout.println("MEMQ:" + oReq.getId() + " (" + oReq.getWaitState() + ",pri=" + oReq.getPriority() + "," + oReq.getTaskSet() + "," + (oReq.getWaitState() == NetworkWaitState.active ? "active" : "inactive") + "," + oReq.getPercent() + "%,dbid=" + oReq.getDbid() + ")");
					}
					// The matched request is removed from the list from getMemQueueCopy, so after
					// the loop that list holds only requests that no task node claimed. Those are
					// then printed as MEMQ orphans.
					allDownloadMemTasks.remove(index);
				}
				else if ((showWhat == QueueScope.ENUM) || (showWhat == QueueScope.NODEQ))
				{
					stdout.println("(Orphan) NODE:" + downloadPathId + " (" + child.getAttribute(CoreNode.WAIT_STATE) + ",pri=" + child.getAttribute(CoreNode.PRIORITY) + "," + dlTm + "," + (child.getBooleanAttribute(CoreNode.IS_BEING_DOWNLOADED, false) ? "active" : "inactive") + ")");
				}
			}

			if ((showWhat == QueueScope.ENUM) || (showWhat == QueueScope.MEMQ))
			{
				for (ServiceWorkerFutureTask<NetworkServiceRequest> oReq : allDownloadMemTasks)
				{
					stdout.println("(Orphan) MEMQ:" + oReq.getRequest().getId() + " (" + oReq.getRequest().getWaitState() + ",pri=" + oReq.getRequest().getPriority() + "," + oReq.getRequest().getTaskSet() + "," + (oReq.getRequest().getWaitState() == NetworkWaitState.active ? "active" : "inactive") + "," + oReq.getRequest().getPercent() + "%,dbid=" + oReq.getRequest().getDbid() + ")");
				}
			}
		}
	}

	/**
	 * Lists only when no further argument follows. Any extra word prints help instead.
	 */
	private void performQueueCommand(QueueScope scope) throws CJException
	{
		if (nextStringArg("").equals(""))
		{
			performEnum(scope);
		}

		else
		{
			doDownloadHelp();
		}
	}

	private void performClearCommand()
	{
		try
		{
			// "memq" or "nodeq" clears one store, no argument clears both through the ENUM case,
			// and anything else prints help. An IllegalNetworkTaskException from clearing also
			// ends in help.
			String what = nextStringArg("");
			if (what.equals("memq"))
			{
				performClear(QueueScope.MEMQ);
			}

			else if (what.equals("nodeq"))
			{
				performClear(QueueScope.NODEQ);
			}

			else if (!what.equals(""))
			{
				doDownloadHelp();
			}

			else
			{
				performClear(QueueScope.ENUM);
			}
		}
		catch (IllegalNetworkTaskException e)
		{
			doDownloadHelp();
		}
	}

	private void performClear(QueueScope scope) throws IllegalNetworkTaskException
	{
		DownloadQueueManager dlm;
		switch (scope)
		{
			case ENUM:

				// Only this case writes an audit comment. The MEMQ and NODEQ cases clear silently,
				// and a database error from NODEQ is printed rather than thrown.
				NetworkActionCommander.clearDownloadTasks();
				stdout.println("Tasks list has been cleared.");
				AuditLog.logComment(getUser().getOperator(), null, "Cleared download tasks list through console command");
				break;

			case MEMQ:

				dlm = DownloadQueueManager.getInstance();
				dlm.clearMemQueue();
				break;

			case NODEQ:

				dlm = DownloadQueueManager.getInstance();
				try
				{
					dlm.clearTaskList();
				}
				catch (CoreDatabaseException e)
				{
					stdout.println("Error clearing the task node list: " + e.getMessage());
				}
				break;
		}
	}


	/**
	 * prints out the tasks that a 'controller' sees.
	 */
	private void performControllerTaskDump()
	{
		// As with the queue listings, any extra argument prints help. The temporary controller is
		// always unregistered.
		if (nextStringArg("").equalsIgnoreCase(""))
		{
			NetworkTaskController controller = new NetworkTaskControllerImpl();
			try
			{
				List<NetworkTask> tasks = controller.getTasks();
				Collections.sort(tasks);
				for (NetworkTask task : tasks)
				{
					stdout.println("  " + task.getId().getPath() + " (" + task.getTaskSet() + ") " + task.getWaitState());
				}
			}
			finally
			{
				controller.unregister();
			}
		}
		else doDownloadHelp();
	}

	/**
	 * forces a preserve history task
	 */
	private void performPreserveHistory()
	{
		// Runs only the preserve-history step, and only for category 256 nodes. Other nodes get a
		// message. Exceptions are printed to stderr and not rethrown, so builtinMain still returns
		// 0.
		CoreNode node = nextNodeArg();

		try (CoreDataSession session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5))
		{
			node = session.getCorrespondingCoreNode(node);
			stdout.println("Running Preserve History  ...");

			if (node.isInCategory(256))
			{
				CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
				Connection connection = ConnectionManager.connectTo(node).getConnection();

				BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(connection, device);
				StaticBindingUtility.bindDevice(device);

				util.preserveBAVParameterHistory(node);

				StaticBindingUtility.removeBindingIfNecessary(device);
				stdout.println("Done.");
			}
			else
			{
				stdout.println("No action.  This only works on BACnet devices.");
			}
		}
		catch (Exception ex)
		{
			stderr.println(ex.toString());
		}
	}

	private void performDownloadCount()
	{
		// Prints the count reported by DownloadQueueManager. Nothing here filters or changes it.
		stdout.println("Number of active or pending download items:" + DownloadQueueManager.getInstance().activeOrPendingDownloadCount());
	}

	private void doScan()
	{
		// Runs the integrity scan with false as its only argument, then reports completion
		// regardless of what the scan found.
		new NetworkQueueIntegrityChecker().scanAndFixBadTasks(false);
		stdout.println("Scan and Fix Tasks completed.");
	}
}
