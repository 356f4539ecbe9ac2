/*
 * Declares the contract for a trend log's metadata. It covers an identifier, source path, oldest
 * and newest sample times, data type, record count, storage location and separate log and
 * controller sequence counters. Sample times can be set or updated either from a Date or from a
 * long. Implementations also provide increment and decrement of the last sequence number, a copy,
 * and reading and writing through object streams. When reading, the equipment id and relative path
 * are supplied by the caller alongside the stream.
 */
package com.callazo.green.core.trend;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public interface MetaDataObjectBean {

   void setTID(int tid);

   void setTrendLogSourcePath(String trendLogSourcePath);

   void setOldestSampleTime(Date oldestSampleTime);

   void setNewestSampleTime(Date newestSampleTime);

   void setOldestSampleTime(long oldestSampleTime);

   void setNewestSampleTime(long newestSampleTime);

   void setDataType(int dataType);

   void setLastSequenceNumber(int lastSequenceNumber);

   void setProtocolString(String protocolString);

   void setRecordCount(int recordCount);

   void setSourceProperty(String sourceProperty);

   void setEquipmentDbid(long equipmentDbid);

   void setRelativePath(String relativePath);

   void setDataSeriesTable(String dataSeriesTable);

   int getTID();

   String getTrendLogSourcePath();

   Date getOldestSampleTime();

   Date getNewestSampleTime();

   int getDataType();

   int getLastSequenceNumber();

   String getProtocolString();

   int getRecordCount();

   String getSourceProperty();

   long getEquipmentDbid();

   String getRelativePath();

   String getDataSeriesTable();

   int getLastControllerSequenceNumber();

   void setLastControllerSequenceNumber(int lastControllerSequenceNumber);

   Date getLastControllerSampleTime();

   void setLastControllerSampleTime(Date lastControllerSampleTime);

   int incrementAndGetLastSequenceNumber();

   void decrementLastSequenceNumber();

   void updateOldestSampleTime(Date sampleTime);

   void updateNewestSampleTime(Date sampleTime);

   void updateOldestSampleTime(long sampleTime);

   void updateNewestSampleTime(long sampleTime);

   MetaDataObjectBean copy();

   void fromProxyStream(ObjectInputStream ois, Long equipmentDbid, String relativePath) throws IOException;

   void toProxyStream(ObjectOutputStream oos) throws IOException;
}
