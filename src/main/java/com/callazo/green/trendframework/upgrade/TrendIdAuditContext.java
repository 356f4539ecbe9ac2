/*
 * Holds mutable per-tid audit state as plain getters and setters with no logic of their own:
 * source details, sequence-number markers, running counts and a second set of counts for samples
 * read but not committed. Every field other than the id starts at zero or an empty string until a
 * caller sets it, and only toString and equals read more than one field. Equality rests on the tid
 * alone, so two contexts with different counts still compare equal.
 */
package com.callazo.green.trendframework.upgrade;

/**
 * Class will track logging information about each tid. There is a running count of
 * samples committed, samples skipped and samples quarantined, along with the
 * sequence numbers and source details of the tid.
 */
public class TrendIdAuditContext {
	/**
	 * The tid this context tracks; fixed at construction and the sole basis of equals.
	 */
	private final int id;
	private long equipmentId=0;
	/**
	 * The string fields start as empty strings rather than null, so toString prints them as blank
	 * until a setter assigns them.
	 */
	private String protocolString="";
	private String sourcePath="";
	private String relativePath="";

	private long lastProcessedTimeStamp=0;
	private String sourceProperty="";

	// Per tid tracking.
	private int startingSequenceNumber=0;
	/**
	 * Paired with startingSequenceNumber; nothing here checks that the start is at most the end,
	 * so callers must keep that order themselves.
	 */
	private int endingSequenceNumber=0;
	private int lastQuarantinedSeqNum=0;

	private int sampleCount=0;
	private int skippedCount=0;
	private int quarantinedCount=0;

	// for those samples read but not committed.
	private int previousSampleCount=0;
	private int previousSkippedCount=0;
	private int previousQuarantinedCount=0;

	private long endRunTime=0;

	/**
	 * Both markers start at 0 and are kept independent of each other and of the starting and
	 * ending numbers above; any ordering between them is the caller's job.
	 */
	private int lastCommittedSeqNumber=0;
	private int startingReadSeqNumber=0;

	/**
	 * Printed under the label failureCount by toString, not under its field name, which matters
	 * when searching logs.
	 */
	private int validationFailCnt=0;

	/**
	 * Only the id is set here; every other field keeps its default until its setter is called.
	 */
	public TrendIdAuditContext(int dbTid) {
		id = dbTid;
	}

	public int getId() {
		return id;
	}

	public int getEndingSequenceNumber() {
		return endingSequenceNumber;
	}

	public void setEndingSequenceNumber(int endingSequenceNumber) {
		this.endingSequenceNumber = endingSequenceNumber;
	}

	public int getStartingSequenceNumber() {
		return startingSequenceNumber;
	}

	public void setStartingSequenceNumber(int startingSequenceNumber) {
		this.startingSequenceNumber = startingSequenceNumber;
	}

	public int getStartingReadSeqNumber() {
		return startingReadSeqNumber;
	}

	public void setStartingReadSeqNumber(int startingReadSeqNumber) {
		this.startingReadSeqNumber = startingReadSeqNumber;
	}

	public int getLastQuarantinedSeqNum() {
		return lastQuarantinedSeqNum;
	}

	public void setLastQuarantinedSeqNum(int lastQuarantinedSeqNum) {
		this.lastQuarantinedSeqNum = lastQuarantinedSeqNum;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	/**
	 * Replaces the count outright rather than adding to it, so a caller keeping a running total
	 * must read, add and set back.
	 */
	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public int getSkippedCount() {
		return skippedCount;
	}

	public void setSkippedCount(int skippedCount) {
		this.skippedCount = skippedCount;
	}

	public int getQuarantinedCount() {
		return quarantinedCount;
	}

	public void setQuarantinedCount(int quarantinedCount) {
		this.quarantinedCount = quarantinedCount;
	}

	public int getPreviousSampleCount() {
		return previousSampleCount;
	}

	public void setPreviousSampleCount(int previousSampleCount) {
		this.previousSampleCount = previousSampleCount;
	}

	public int getPreviousQuarantinedCount() {
		return previousQuarantinedCount;
	}

	public void setPreviousQuarantinedCount(int previousQuarantinedCount) {
		this.previousQuarantinedCount = previousQuarantinedCount;
	}

	public int getPreviousSkippedCount() {
		return previousSkippedCount;
	}

	public void setPreviousSkippedCount(int previousSkippedCount) {
		this.previousSkippedCount = previousSkippedCount;
	}

	public int getLastCommittedSeqNumber() {
		return this.lastCommittedSeqNumber;
	}

	public void setLastCommittedSeqNumber(int seqNumber) {
		this.lastCommittedSeqNumber = seqNumber;
	}

	public long getLastProcessedTimeStamp() {
		return lastProcessedTimeStamp;
	}

	public void setLastProcessedTimeStamp(long lastTimeStamp) {
		this.lastProcessedTimeStamp = lastTimeStamp;
	}

	public long getEndRunTime() {
		return endRunTime;
	}

	public void setEndRunTime(long endRunTime) {
		this.endRunTime = endRunTime;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relPath) {
		this.relativePath = relPath;
	}

	public String getProtocolString() {
		return protocolString;
	}

	public void setProtocolString(String protocolString) {
		this.protocolString = protocolString;
	}

	public long getEquipmentId() {
		return equipmentId;
	}

	public void setEquipmentId(long equipmentId) {
		this.equipmentId = equipmentId;
	}

	public String getSourceProperty() {
		return sourceProperty;
	}

	public void setSourceProperty(String sourceProperty) {
		this.sourceProperty = sourceProperty;
	}

	public int getValidationFailCnt() {
		return validationFailCnt;
	}

	public void setValidationFailCnt(int validationFailCnt) {
		this.validationFailCnt = validationFailCnt;
	}

	/**
	 * Lists every field except id in a fixed order as space-separated key=value pairs; a fresh
	 * context begins "startingSequenceNumber=0 endingSequenceNumber=0 startingReadSeqNumber=0".
	 */
	public String toString() {
		return "startingSequenceNumber=" + this.startingSequenceNumber
				+ " endingSequenceNumber=" + this.endingSequenceNumber
				+ " startingReadSeqNumber=" + this.startingReadSeqNumber
				+ " lastCommittedSeqNumber=" + this.lastCommittedSeqNumber
				+ " lastProcessedTimeStamp=" + this.lastProcessedTimeStamp
				+ " lastQuarantinedSeqNum=" + this.lastQuarantinedSeqNum
				+ " sampleCount=" + this.sampleCount
				+ " skippedCount=" + this.skippedCount
				+ " quarantinedCount=" + this.quarantinedCount
				+ " previousSkippedCount=" + this.previousSkippedCount
				+ " previousQuarantinedCount=" + this.previousQuarantinedCount
				+ " previousSampleCount=" + this.previousSampleCount
				+ " failureCount=" + this.validationFailCnt
				+ " endRunTime=" + this.endRunTime
				+ " sourcePath=" + this.sourcePath
				+ " equipmentId=" + this.equipmentId
				+ " protocolString=" + this.protocolString
				+ " sourceProperty=" + this.sourceProperty
				+ " relativePath=" + this.relativePath;
	}

	/**
	 * Compares only the tid, so contexts with different counts or paths are equal when they share
	 * an id; a null or other-type argument fails the instanceof test and yields false.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof TrendIdAuditContext))
			return false;
		TrendIdAuditContext tic = (TrendIdAuditContext)obj;
		return (this.id == tic.getId());
	}

}
