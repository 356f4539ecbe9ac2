package com.callazo.logicbuilder.userinterface.common.view;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;

import java.awt.Point;

/**
 * LogicBlockViewInfo provides information about how a LogicBlock should be displayed.
 *
 */
public class LogicBlockViewInfo implements Debuggable {
	
	/**
	 * Zoom Factor
	 */
	private float zoomFactor = 1.f;
	
	/**
	 * Offset
	 */
	private Point offset = new Point();
	
	/**
	 * Scrolled Position
	 */
	private Point scrollPosition = new Point(0, 0);
	
	/** 
	 * Expansion Info 
	 */
	private ExpansionInfo expansionInfo = new ExpansionInfo();
	
	/**
	 * LogicBlock that is being viewed by this LogicBlockView info
	 */
	private LogicBlock logicBlock;
	
	/**
	 * Construct a new LogicBlockViewInfo
	 * 
	 * @param logicBlock		the LogicBlock being viewed
	 */
	public LogicBlockViewInfo(LogicBlock logicBlock) {
		this.logicBlock = logicBlock;
	}
	
	/**
	 * Return the multiblock this LogicBlockViewInfo refers to.
	 * 
	 * @return always null
	 */
	public Multiblock getMultiblock() {
		// This base class never refers to a Multiblock.
		return null;
	}
	
	/**
	 * Return the scrolled position
	 * @return the scrolled position
	 */
	public Point getScrollPosition() {
		return scrollPosition;
	}
	
	/**
	 * Set the scrolled position
	 * @param scrollPosition the scrolled position
	 */
	public void setScrollPosition(Point scrollPosition) {
		// The point is stored, not copied, so later changes to the caller's Point change this info
		// as well.
		this.scrollPosition = scrollPosition;
	}
	
	/**
	 * Set all expansion information
	 * @param leftExpansion left expansion
	 * @param rightExpansion right expansion
	 * @param topExpansion top expansion
	 * @param bottomExpansion bottom expansion
	 */
	public void setExpansionInfo(int leftExpansion, int rightExpansion, int topExpansion, int bottomExpansion) {
		expansionInfo.leftExpansion = leftExpansion;
		expansionInfo.rightExpansion = rightExpansion;
		// Top and bottom are stored as upExpansion and downExpansion.
		expansionInfo.upExpansion = topExpansion;
		expansionInfo.downExpansion = bottomExpansion;
	}
	
	/**
	 * Return the LogicBlock being viewed by this LogicBlockViewInfo
	 * 
	 * @return the LogicBlock being viewed by this LogicBlockViewInfo
	 */
	public LogicBlock getLogicBlock() {
		return logicBlock;
	}
	
	public float getZoomFactor() {
		return zoomFactor;
	}
	
	public void setZoomFactor(float zoomFactor) {
		this.zoomFactor = zoomFactor;
	}
	
	/**
	 * Returns the live offset object; changes to it change this info.
	 */
	public Point getOffset() {
		return offset;
	}
	
	public void setOffset(int x, int y) {
		// The offset object is updated in place, so any holder of the Point from getOffset sees
		// the new values.
		offset.setLocation(x, y);
	}
	
	public ExpansionInfo getExpansionInfo() {
		return expansionInfo;
	}
	
	/**
	 * A non-static inner class, so each instance belongs to one LogicBlockViewInfo.
	 */
	public class ExpansionInfo {
		public int leftExpansion = 0;
		public int rightExpansion = 0;
		public int upExpansion = 0;
		public int downExpansion = 0;
	}
	
	/**
	 * @see Debuggable#getDebugInfo()
	 */
	@Override
	public String getDebugInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Zoom Factor: ").append(zoomFactor).append("\n");
		buffer.append("Offset: ").append(offset.x).append(", ").append(offset.y).append("\n");
		buffer.append("Scroll Position: ").append(scrollPosition.x).append(
				", ").append(scrollPosition.y).append("\n");
		return buffer.toString();
	}
}
