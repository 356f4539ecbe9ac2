/*
 * Holds the metadata of one trend log as a mutable bean behind MetaDataObjectBean: its ID, source
 * path, sample time range, sequence counters and storage location. Callers fill it through
 * setters, then advance it as samples arrive with the increment and update methods, which move the
 * sequence number and widen the time range. copy makes an independent snapshot, and toProxyStream
 * and fromProxyStream move a subset of fields through an object stream in one fixed order. equals
 * compares every stored field except dataType against any MetaDataObjectBean, while hashCode uses
 * only the TID.
 */
package com.callazo.green.core.trend;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Objects;

public class TrendMetaDataObject implements MetaDataObjectBean {
    int TID;
    String trendLogSourcePath;
    Date oldestSampleTime;
    Date newestSampleTime;
    int recordCount;
    int dataType;
    int lastSequenceNumber;
    String protocolString;
    String sourceProperty;
    long equipmentDbid;
    String relativePath;
    String dataSeriesTable;
    /**
     * Starts at -1 rather than 0, so a new object reports -1 until setLastControllerSequenceNumber
     * is called. fromProxyStream leaves it untouched.
     */
    int lastControllerSequenceNumber = -1;
    Date lastControllerSampleTime;

    /**
     * Only the TID is set, and every other field keeps its default. The sample times must be set
     * before the update, copy or stream methods read them.
     */
    public TrendMetaDataObject(int TID) {
        this.TID = TID;
    }
    public TrendMetaDataObject(){}

    public void setTID(int tid) {
        this.TID = tid;
    }

    public void setTrendLogSourcePath(String path) {
        this.trendLogSourcePath = path;
    }

    public void setOldestSampleTime(Date time) {
        this.oldestSampleTime = time;
    }

    public void setNewestSampleTime(Date time) {
        this.newestSampleTime = time;
    }

    public void setOldestSampleTime(long time) {
        setOldestSampleTime(new Date(time));
    }

    public void setNewestSampleTime(long time) {
        setNewestSampleTime(new Date(time));
    }

    public void setDataType(int type) {
        this.dataType = type;
    }

    public void setLastSequenceNumber(int lastSeqNum) {
        this.lastSequenceNumber = lastSeqNum;
    }

    public void setProtocolString(String protocol) {
        this.protocolString = protocol;
    }

    public void setRecordCount(int count) {
        this.recordCount = count;
    }

    public void setSourceProperty(String strNewProp) {
        sourceProperty = strNewProp;
    }

    public void setEquipmentDbid(long lNewEquipDbid) {
        equipmentDbid = lNewEquipDbid;
    }

    public void setRelativePath(String strNewRelPath) {
        relativePath = strNewRelPath;
    }

    public void setDataSeriesTable(String tableName) {
        dataSeriesTable = tableName;
    }

    public int getTID() {
        return TID;
    }

    public String getTrendLogSourcePath() {
        return trendLogSourcePath;
    }

    public Date getOldestSampleTime() {
        return oldestSampleTime;
    }

    public Date getNewestSampleTime() {
        return newestSampleTime;
    }

    public int getDataType() {
        return dataType;
    }

    public int getLastSequenceNumber() {
        return lastSequenceNumber;
    }

    public String getProtocolString() {
        return protocolString;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Get the source property for the trend.
     */
    public String getSourceProperty() {
        return sourceProperty;
    }

    public long getEquipmentDbid() {
        return equipmentDbid;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getDataSeriesTable() {
        return dataSeriesTable;
    }

    public int getLastControllerSequenceNumber() {
        return lastControllerSequenceNumber;
    }

    public void setLastControllerSequenceNumber(int lastControllerSequenceNumber) {
        this.lastControllerSequenceNumber = lastControllerSequenceNumber;
    }

    public Date getLastControllerSampleTime() {
        return lastControllerSampleTime;
    }

    public void setLastControllerSampleTime(Date lastControllerSampleTime) {
        this.lastControllerSampleTime = lastControllerSampleTime;
    }

    /**
     * Pre-increments, so the new value is returned: with lastSequenceNumber at 5 the call stores
     * and returns 6.
     */
    public int incrementAndGetLastSequenceNumber(){
        return ++this.lastSequenceNumber;
    }

    /**
     * Steps back by one with no lower bound, so a call at 0 leaves -1.
     */
    public void decrementLastSequenceNumber() {
        --this.lastSequenceNumber;
    }

    /**
     * Update oldest sampleTime if we haven't had a sampleTime yet
     *
     * @param potentialOldestSampleTime Sample Time
     */
    public void updateOldestSampleTime(Date potentialOldestSampleTime) {
        // Only a stored oldest time of exactly 0 ms is replaced, and any other stored time is kept
        // even if the candidate is earlier. For example, stored 0 with candidate 5000 gives 5000,
        // while stored 3000 with candidate 1000 stays 3000. oldestSampleTime must already be
        // non-null.
        if (getOldestSampleTime().getTime() == 0) {
            setOldestSampleTime(potentialOldestSampleTime);
        }
    }

    /**
     * update newest sampleTime only if more recent sampleTime
     *
     * @param potentialNewestSampleTime Sample Time
     */
    public void updateNewestSampleTime(Date potentialNewestSampleTime) {
        // The candidate must be strictly greater to win. Stored 1000 with candidate 1000 stays
        // unchanged, while candidate 1500 replaces it. Both Dates must be non-null.
        if (potentialNewestSampleTime.getTime() > getNewestSampleTime().getTime()) {
            setNewestSampleTime(potentialNewestSampleTime);
        }
    }

    /**
     * Update oldest sampleTime if we haven't had a sampleTime yet
     *
     * @param potentialOldestSampleTime Sample Time
     */
    public void updateOldestSampleTime(long potentialOldestSampleTime) {
        // Same rule as the Date overload, reading the candidate as epoch milliseconds and wrapping
        // it in a new Date only when it is taken.
        if (getOldestSampleTime().getTime() == 0) {
            setOldestSampleTime(potentialOldestSampleTime);
        }
    }

    /**
     * update newest sampleTime only if more recent sampleTime
     *
     * @param potentialNewestSampleTime Sample Time
     */
    public void updateNewestSampleTime(long potentialNewestSampleTime) {
        if (potentialNewestSampleTime > getNewestSampleTime().getTime()) {
            setNewestSampleTime(potentialNewestSampleTime);
        }
    }

    /**
     * Creates a copy of this meta data
     */
    public TrendMetaDataObject copy()
    {
        // Record count is copied along with the other fields, so the copy keeps the source's count.
        TrendMetaDataObject copy = new TrendMetaDataObject();
        copy.setTID(this.getTID());
        copy.setRecordCount(this.getRecordCount());
        copy.setTrendLogSourcePath(this.getTrendLogSourcePath());
        // The oldest and newest times go into new Date objects, so later changes to either
        // object's Dates don't reach the other. Both must be non-null here.
        copy.setOldestSampleTime(new Date(this.getOldestSampleTime().getTime()));
        copy.setNewestSampleTime(new Date(this.getNewestSampleTime().getTime()));
        copy.setDataType(this.getDataType());
        copy.setLastSequenceNumber(this.getLastSequenceNumber());
        copy.setProtocolString(this.getProtocolString());
        copy.setSourceProperty(this.getSourceProperty());
        copy.setEquipmentDbid(this.getEquipmentDbid());
        copy.setRelativePath(this.getRelativePath());
        copy.setDataSeriesTable(this.getDataSeriesTable());
        copy.setLastControllerSequenceNumber(this.getLastControllerSequenceNumber());
        // This Date is handed over as the same reference, so the copy and the source share it.
        copy.setLastControllerSampleTime(this.getLastControllerSampleTime());
        return copy;
    }

    /**
     * Write out this trend Metadata object to ObjectOutputStream
     *
     * @param oos ObjectOutputStream
     * @throws java.io.IOException IO Exception
     */
    public void toProxyStream(ObjectOutputStream oos) throws IOException
    {
        // Version marker that fromProxyStream checks first. The writes below must stay in the same
        // order as the reads there.
        oos.writeShort(1);
        // Only relativePath, the two sample times, dataType, protocolString and sourceProperty are
        // written. The reader resets or rebuilds the TID, counters, equipment ID and full path.
        oos.writeUTF(relativePath);
        oos.writeLong(oldestSampleTime.getTime());
        oos.writeLong(newestSampleTime.getTime());
        oos.writeInt(dataType);
        oos.writeUTF(protocolString);
        oos.writeUTF(sourceProperty);
    }

    /**
     * Set the trend metadata object from a ObjectInputStream that was
     * previously written with toProxyStream
     *
     * @param ois ObjectInputStream
     * @param equipmentDbid Equipment Dbid
     * @param equipmentPath Equipment Path
     * @throws java.io.IOException IO Exception
     */
    public void fromProxyStream(ObjectInputStream ois, Long equipmentDbid, String equipmentPath) throws IOException
    {
        // These fields are reset before the version is read, so a stream rejected below still
        // leaves them at 0 with equipmentDbid replaced. The Long parameter is unboxed here and
        // must be non-null.
        this.TID = 0;
        this.recordCount = 0;
        this.lastSequenceNumber = 0;
        this.equipmentDbid = equipmentDbid;
        // Only one version for now
        short dataVer = ois.readShort();
        if (dataVer != 1) {
            throw new IOException("Unsupported trend data in clipping - data version is " + dataVer);
        }
        relativePath = ois.readUTF();
        oldestSampleTime = new Date(ois.readLong());
        newestSampleTime = new Date(ois.readLong());
        dataType = ois.readInt();
        protocolString = ois.readUTF();
        sourceProperty = ois.readUTF();
        // Rebuilds the full path from the caller's path: "plant/ahu1" and "zone/temp" give
        // "plant/ahu1/zone/temp". dataSeriesTable and the controller fields keep their previous
        // values.
        trendLogSourcePath = equipmentPath + "/" + relativePath;
    }

    public boolean equals(Object other) {
        if (!(other instanceof MetaDataObjectBean that))
            return false;

        if (getTID() != that.getTID())
            return false;
        if (getEquipmentDbid() != that.getEquipmentDbid())
            return false;
        // A null string or Date on this object yields false even when the other side is also null.
        // Only lastControllerSampleTime uses Objects.equals, where two nulls match.
        if (getRelativePath() == null || !getRelativePath().equals(that.getRelativePath()))
            return false;
        if (getTrendLogSourcePath() == null || !getTrendLogSourcePath().equals(that.getTrendLogSourcePath()))
            return false;
        if (getDataSeriesTable() == null || !getDataSeriesTable().equals(that.getDataSeriesTable()))
            return false;
        if (getProtocolString() == null || !getProtocolString().equals(that.getProtocolString()))
            return false;
        if (getSourceProperty() == null || !getSourceProperty().equals(that.getSourceProperty()))
            return false;
        if (getOldestSampleTime() == null || !getOldestSampleTime().equals(that.getOldestSampleTime()))
            return false;
        if (getNewestSampleTime() == null || !getNewestSampleTime().equals(that.getNewestSampleTime()))
            return false;
        if (getLastSequenceNumber() != that.getLastSequenceNumber())
            return false;
        if (getLastControllerSequenceNumber() != that.getLastControllerSequenceNumber())
            return false;
        if (!Objects.equals(getLastControllerSampleTime(), that.getLastControllerSampleTime()))
            return false;
        if (getRecordCount() != that.getRecordCount())
            return false;

        return true;
    }

    public int hashCode() {
        // Uses only the TID, which equals also requires to match, so equal objects hash alike.
        return getTID();
    }
}
