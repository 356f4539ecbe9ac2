/*
 * Supplies metadata criteria for one trend log. initialize resolves the log from a path under the
 * session root and records the dbid of its equipment and its path relative to that equipment.
 * initialize must run before the getters and updateTrendLogSourceProperty, since they all read the
 * resolved node. The protocol string comes from the log's category membership.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;

public class CoreMetaDataCriteriaBuilder
		implements MetaDataCriteriaBuilder {

	private long eqDbid;
	private String relativePath;
	/**
	 * Stays at its initial value unless updateTrendLogSourceProperty runs on a node of type 252.
	 */
	private String trendLogSourceProperty = "";
	private CoreNode nodeTrendLog;
	private CoreDataSession session;
	/**
	 * Stays -1 until setTidToUse is called.
	 */
	private int tidToUse = -1;

	public CoreMetaDataCriteriaBuilder(CoreDataSession session) {
		this.session = session;
	}

	public void initialize(String trendLogSourcePath) throws CJException {
		CoreNode root = session.getRoot();
		nodeTrendLog = root.evalToNode(trendLogSourcePath);
		CoreNode nodeEquipment = nodeTrendLog.findMyEquipment();
		eqDbid = nodeEquipment.getDbid();
		relativePath = nodeTrendLog.getRelativePath(nodeEquipment);
	}

	public void updateTrendLogSourceProperty() throws CJException {
		if (nodeTrendLog.getNodeType() == 252) {
			trendLogSourceProperty = TrendHistorianProcessor.getTrendLogSourceProperty(nodeTrendLog);
		}
	}

	public long getTrendSourceIdentifier() {
		return eqDbid;
	}

	public String getTrendSourceRelativePath() {
		return relativePath;
	}

	public String getProtocolString() {
		// Categories are tested in order, so a node in both categories is reported as bacnet.
		if (nodeTrendLog.isInCategory(256)) {
			return "bacnet";
		} else if (nodeTrendLog.isInCategory(524288)) {
			return "cmnet";
		} else {
			return "other";
		}
	}

	public String getTrendLogSourceProperty() {
		return trendLogSourceProperty;
	}

	public int getTidToUse() {
		return tidToUse;
	}

	public void setTidToUse(int tid) {
		tidToUse = tid;
	}
}
