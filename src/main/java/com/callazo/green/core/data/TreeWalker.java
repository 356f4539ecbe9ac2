package com.callazo.green.core.data;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;

import java.util.List;

/**
 * Base class for walking node trees: subclasses implement process and recurse by calling
 * walkChildrenList.
 */
public abstract class TreeWalker
{
	private static final CJTrace trace =
		new CJTrace(TreeWalker.class);

	/**
	 * When true, every child is processed in the caller's session and no work sessions are opened.
	 */
	private boolean oneSession;
	/**
	 * Set by markSessionModified and cleared after each commit. It is shared by the outer session
	 * and the current work session.
	 */
	private boolean sessionDirty;

	protected TreeWalker()
	{
		this(false);
	}

	protected TreeWalker(boolean oneSession)
	{
		this.oneSession = oneSession;
	}

	protected abstract void process(CoreNode node) throws Exception;

	public void start(CoreNode node) throws TreeWalkerException
	{
		try {
			process(node);
			// Commits changes from the top-level process call that were not already committed in a
			// child's work session.
			if (sessionDirty) {
				node.getSession().commit();
				sessionDirty = false;
			}

		} catch (InterruptedException ex) {
			throw new TreeWalkerInterruptedException(ex);
		} catch (TreeWalkerException ex) {
			throw ex;
		} catch (Exception ex) {
			if( trace.general ) trace.info("unexpected exception in start()", ex);
			throw new TreeWalkerException(ex);
		}
	}

	/**
	 * Walks the list of children. Unless limited to one session, a child in
	 * category 67108864 is processed in its own work session.
	 * @param nodeList the list of children to walk
	 */
	protected final void walkChildrenList(List nodeList)
		throws TreeWalkerException
	{
		int size = nodeList.size();
		// The size is read once, so the list must not change during the walk. done() is checked
		// before each child.
		for (int i = 0; i < size && !done(); i++) {

			CoreNode child = (CoreNode) nodeList.get(i);

			CoreDataSession workSession = null;
			try {
				if (!oneSession && child.isInCategory(67108864)) {
					// Pending changes in the parent session are committed first, so the new work
					// session sees them and the flag belongs to the child.
					if (sessionDirty) {
						child.getSession().commit();
						sessionDirty = false;
					}
					workSession = CoreDataSession.open(child.getSession());
				}

				try {
					if (workSession != null) {
						// The child is reloaded through the work session so its changes are
						// committed and released independently of the parent.
						process(workSession.getCorrespondingCoreNode(child));

						if (sessionDirty) {
							workSession.commit();
							sessionDirty = false;
						}

					} else {
						process(child);
					}

				} catch (TreeWalkerException ex) {
					throw ex;
				} catch (InterruptedException ex) {
					throw new TreeWalkerInterruptedException(ex);
				} catch (Exception ex) {
					if( trace.general ) trace.error("unexpected exception in walkChildrenList()", ex);
					// The failure is logged before the walk stops.
					String message = "Unexpected exception in walkChildrenList() " + ex.getMessage() + FileLogger.LINE_SEPARATOR +
						CJIO.traceToString(ex) + FileLogger.LINE_SEPARATOR;
					CJProduct.logFault(message);

					throw new TreeWalkerException(ex);
				}

			} catch (CoreNotFoundException ex) {
				String msg = "Cannot find child \"" + child.getFullPath() +
					"\" in work session: " + ex;
				if( trace.general ) trace.error(msg, ex);
				throw new TreeWalkerException(msg);

			} catch (CoreDatabaseException ex) {
				String msg = "Cannot create work session:  " + ex;
				if( trace.general ) trace.error(msg, ex);
				throw new TreeWalkerException(msg);

			} finally {
				// The work session is closed on every path, including after a failed commit.
				if (workSession != null) workSession.close();
			}
		}
	}

	/**
	 * Subclasses can use this method to signal walkChildrenList to stop early.
	 * The default implementation always returns false.
	 * @return true if the walk should be terminated early.
	 */
	protected boolean done()
	{
		return false;
	}

	/**
	 * Subclasses should call this method when they've made any changes to the
	 * node passed to the process method.
	 */
	protected final void markSessionModified()
	{
		// Without this call, changes made in process are never committed by the walker.
		sessionDirty = true;
	}
}
