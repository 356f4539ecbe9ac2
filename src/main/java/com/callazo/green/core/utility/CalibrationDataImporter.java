package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Compares an exported XML file with the target equipment, sorts the points into importable,
 * duplicate, missing and I/O-type-mismatch groups for preview, and then writes only the importable
 * points on commit.
 */
public class CalibrationDataImporter {
    private static final CJTrace trace =  new CJTrace(CalibrationDataImporter.class);
    private CoreEquipmentNode eq = null;
    private final String CAL_NODE = "node";
    private final String CAL_VALUE = "value";
    private CalUtil utils = new CalUtil();

    // container for all points from the XML import file
    private CalUtil.EquipmentPoints xmlPoints = new CalUtil.EquipmentPoints();

    // container for points from target equipment (we are importing into)
    private CalUtil.EquipmentPoints dbPoints = new CalUtil.EquipmentPoints();

    // list of points (and sub points) that are duplicated in target equipment
    private List<CalUtil.PointData> duplicatePoints = new ArrayList<>();

    // points that matched points in the XML file
    // these are the points that can safely be imported
    private List<CalUtil.PointData> importablePoints = new ArrayList<>();

    // list of points on target equipment that do not have an associated point in the XML file
    private List<CalUtil.PointData> pointsMissingInXml = new ArrayList<>();

    // list of points in the XML import file that are missing on target equipment
    private List<CalUtil.PointData> pointsMissingInDb = new ArrayList<>();

    // map of points that match besides one different I/O Type (DI -> DO for example)
    private Map<CalUtil.PointData, CalUtil.PointData> ioTypeMismatchPoints = new HashMap<>();

    // operator and comment for AuditLog
    private Operator operator = null;
    private String changeReason = "";
    private String auditDescription = "";

    /**
     *
     * @param eq - equipment the data will be imported to
     */
    public CalibrationDataImporter(CoreEquipmentNode eq) {
        this.eq = eq;
    }

    /**
     *  sets the information needed for an audit log entry
     * @param operator - operator making the change
     * @param description - audit summary for the change
     * @param changeReason - audit description for the change
     */
    public void setAuditLogInfo(Operator operator, String description, String changeReason) {
        this.operator = operator;
        this.auditDescription = description;
        this.changeReason = changeReason;
    }

    /**
     * imports the data from the file to the DB
     * @param file - file to import data from
     * @throws CJException
     */
    public void importData(File file) throws CJException {
        // get back the relative path to value map for the copycat parent
        Map<String, String> copyCatMap = utils.getCopyCatPathValueMap(eq);
        // importData fills every list read by getImportPreview and commit; neither does anything
        // useful until it has run.
        executeImport(file, copyCatMap);
    }

    /**
     * @return a new, empty import preview.  See getImportPreview for the comparison of the
     * import file to the equipment.
     */
    public ImportPreview getPreview() {
        // This preview is empty; getImportPreview returns the filled one.
        return new ImportPreview();
    }

    /**
     * Commit the data changes to the database
     */
    public void commit() throws CJException {
        CoreDataSession session = null;
        AuditLog auditlog = null;

        try {
            // Everything is written in one session and one audit transaction; any exception is
            // logged and rethrown, so the session closes without commit and the caller is
            // told that the import failed.
            session = CoreDataSession.open(1);
            auditlog = AuditLog.beginTransaction(operator, eq,  auditDescription, changeReason);
            session.setAuditLog(auditlog);

            Iterator<CalUtil.PointData> pointIt = importablePoints.iterator();
            while(pointIt.hasNext()){
                CalUtil.PointData point = pointIt.next();
                // The equipment node is looked up inside this session so that the writes belong to
                // the session being committed.
                CoreNode eqNode = session.getCorrespondingCoreNode(eq);
                // mbRefName is the target equipment's own name for the point, set by addRefNames;
                // the name from the XML would not resolve here.
                CoreNode mbNode = eqNode.evalToNode(point.mbRefName);
                mbNode.setDisplayName(point.displayName);
                List<CalUtil.Pair> pairList = point.calibrationRefValPairs;
                Iterator<CalUtil.Pair> pairIt = pairList.iterator();
                while (pairIt.hasNext()) {
                    CalUtil.Pair pair = pairIt.next();
                    CoreNode calNode = mbNode.evalToNode(pair.relPath);
                    // force the setting of the done field
                    if (pair.relPath.equals("~checkout/done") && pair.value.equals("true")) {
                        calNode.setValueString(pair.value, 16);
                    } else {
                        calNode.setValueString(pair.value);
                    }
                }

                // now sub points, if we are not an IO point, we may have 0 sub points
                Iterator<CalUtil.PointData> subPointIt = point.subPoints.iterator();
                while(subPointIt.hasNext()) {
                    CalUtil.PointData subPoint = subPointIt.next();
                    CoreNode subMbNode = eqNode.evalToNode(subPoint.mbRefName);
                    // Sub point display names are expected as "parent / child"; only the part
                    // after the first " / " is stored.
                    if (!subPoint.displayName.contains("/")) {
                        throw new CJException("Display name should have contained a '/', but is: " + subPoint.displayName);
                    }
                    // The check above looks only for "/", so a name with a slash but no spaces
                    // around it gives a one-element array and throws at index 1.
                    String displayName = subPoint.displayName.split(" / ")[1];
                    subMbNode.setDisplayName(displayName);

                    Iterator<CalUtil.Pair> subPairIt = subPoint.calibrationRefValPairs.iterator();
                    while (subPairIt.hasNext()) {
                        CalUtil.Pair subPair = subPairIt.next();
                        CoreNode calNode = subMbNode.evalToNode(subPair.relPath);
                        calNode.setValueString(subPair.value);
                    }
                }
            }
            session.commit();
        } catch (Exception e) {
            String msg = "Failed to fully commit calibration data changes to database for equipment: " + eq.getPath();
            if(trace.on)trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw new CJException(msg);
        } finally {
            if (session != null) session.close();
            if (auditlog != null) auditlog.close();
        }
    }

    /**
     * Must be called after importData; before that every list is empty.
     */
    public ImportPreview getImportPreview() {
        ImportPreview preview = new ImportPreview();

        // create the importable points preview
        preview.createImportablePointsPreview(importablePoints, dbPoints.pointCalMap);

        // create the duplicate point preview
        preview.createDuplicatePointsPreview(duplicatePoints);

        preview.createIO_TypeMismatchPreview(ioTypeMismatchPoints);

        preview.createPointsMissingInXmlPreview(pointsMissingInXml);

        preview.createPointsMissingInDbPreview(pointsMissingInDb);

        return preview;
    }


    private void executeImport(File file, Map<String, String> copyCatMap) throws CJException {
        // get our XML data
        xmlPoints = importPointsFromXML(file);

        // get our local db data
        dbPoints = utils.buildExportableCalibrationDataStructure(eq, copyCatMap);

        // remove and store any duplicates found
        duplicatePoints = utils.removeDuplicatePoints(dbPoints.pointCalMap);

        // find matching points.  compare the db points map to the xml points map
        importablePoints = createImportablePointsList(dbPoints.pointCalMap, xmlPoints.pointCalMap);

        // add the "new" ref name (a.k.a the db node name in our copycat hierarchy) to the importable points
        addRefNames(importablePoints, dbPoints.pointCalMap);

        // Missing points are those not fully matched against the importable list, so these two
        // lists cover exactly the points that createImportablePointsList rejected.
        pointsMissingInDb = createPointsMissingInDbList(importablePoints, xmlPoints.pointCalMap);

        pointsMissingInXml = createPointsMissingInXmlList(importablePoints, dbPoints.pointCalMap);

        // some are just io type differences (DI -> DO, AI -> AO)
        ioTypeMismatchPoints = createIO_TypeMismatchPointsMap(pointsMissingInXml, pointsMissingInDb);
    }

    /**
     * A point from the XML is importable only when findMatchingPoint finds a db point with the
     * same number of sub points and every XML sub point has a match; the XML objects themselves
     * are returned.
     */
    private List<CalUtil.PointData> createImportablePointsList(Map<String, CalUtil.PointData> dbPointData, Map<String, CalUtil.PointData> xmlPointData) {
        List<CalUtil.PointData> importablePointList = new ArrayList<>();

        Iterator<Map.Entry<String, CalUtil.PointData>> afterIt = xmlPointData.entrySet().iterator();
        while (afterIt.hasNext()) {
            Map.Entry<String, CalUtil.PointData> afterEntry = afterIt.next();
            CalUtil.PointData afterPoint = afterEntry.getValue();

            // see if the point data matches the database point
            CalUtil.PointData matchingPoint = utils.findMatchingPoint(afterPoint, new ArrayList<>(dbPointData.values()));
            // if null, then we have no match.
            if (null == matchingPoint) {
                // don't concern ourselves with this, as it could just be a mismatch of
                // io type
                continue;
            }
            else {
                // check to see that the sub points match first
                // if the sizes of the sub points are unequal then we have a missing sub point
                // if the sizes are equal and each sub point in before has a matching sub point in after
                // then the two points match
                if (afterPoint.subPoints.size() != matchingPoint.subPoints.size()) {
                    // don't concern ourselves with this, as it could just be a mismatch of
                    // io type
                } else {
                    // loop through the sub points
                    boolean mismatch = false;
                    Iterator<CalUtil.PointData> afterSubIt = afterPoint.subPoints.iterator();
                    while(afterSubIt.hasNext()) {
                        CalUtil.PointData afterSubPoint = afterSubIt.next();
                        CalUtil.PointData matchingSubPoint = utils.findMatchingSubPoint(afterSubPoint, matchingPoint.subPoints);
                        if (null == matchingSubPoint) {
                            // we have a missing point
                            mismatch = true;
                            break;
                        }
                    }
                    // if its a mismatch, then it could be mismatch of io type we will resolve that later
                    // otherwise, we found a match all the way thru
                    if (!mismatch) {
                        importablePointList.add(afterPoint);
                    }
                }
            }
        }
        return importablePointList;
    }

    /**
     * Requires every point and sub point to have a match in dbPointData;
     * createImportablePointsList guarantees this, and a point without one would throw a
     * NullPointerException here.
     */
    private void addRefNames(List<CalUtil.PointData> importablePoints, Map<String, CalUtil.PointData> dbPointData) {
        Iterator<CalUtil.PointData> pointsIt = importablePoints.iterator();
        while(pointsIt.hasNext()) {
            CalUtil.PointData point = pointsIt.next();
            CalUtil.PointData matchingPoint = utils.findMatchingPoint(point, new ArrayList<>(dbPointData.values()));
            point.mbRefName = matchingPoint.mbRefName;

            Iterator<CalUtil.PointData> subs = point.subPoints.iterator();
            while(subs.hasNext()) {
                CalUtil.PointData sub = subs.next();
                CalUtil.PointData matchingSubPoint = utils.findMatchingSubPoint(sub, matchingPoint.subPoints);
                sub.mbRefName = matchingSubPoint.mbRefName;
            }
        }
    }

    /**
     * An XML point counts as missing in the db when it has no match in the importable list, its
     * sub point count differs, or any of its sub points is unmatched; it is added at most once.
     */
    private List<CalUtil.PointData> createPointsMissingInDbList(List<CalUtil.PointData> importablePoints, Map<String, CalUtil.PointData> xmlPoints) {
        List<CalUtil.PointData> pointsMissingInDb = new ArrayList<>();

        Iterator<Map.Entry<String, CalUtil.PointData>> xmlPointIt = xmlPoints.entrySet().iterator();
        while (xmlPointIt.hasNext()) {
            Map.Entry<String, CalUtil.PointData> xmlPointEntry = xmlPointIt.next();
            CalUtil.PointData xmlPoint = xmlPointEntry.getValue();

            CalUtil.PointData matchingPoint = utils.findMatchingPoint(xmlPoint, importablePoints);
            // we have a point in the XML File that is missing in the DB
            if (null == matchingPoint) {
                pointsMissingInDb.add(xmlPoint);
            } 
            else {
               // check subpoints because size of importablePoints items match those of dbPoints items
                if (xmlPoint.subPoints.size() != matchingPoint.subPoints.size()) {
                  pointsMissingInDb.add(xmlPoint);
                } else {
                   // test for existence of the xmlPoint in the matchingPoint subpoints (the matching part is not
                 // that important since we are searching in the importablePoint list
                 Iterator<CalUtil.PointData> xmlSubIt = xmlPoint.subPoints.iterator();
                 while(xmlSubIt.hasNext()){
                     CalUtil.PointData xmlSubPoint = xmlSubIt.next();
                     CalUtil.PointData matchingSubPoint = utils.findMatchingSubPoint(xmlSubPoint, matchingPoint.subPoints);
                     if (null == matchingSubPoint) {
                         pointsMissingInDb.add(xmlPoint);
                         break;
                     }
                 }
                }
            }
        }
        return pointsMissingInDb;
    }

    /**
     * The mirror of createPointsMissingInDbList, checking db points against the importable list.
     */
    private List<CalUtil.PointData> createPointsMissingInXmlList(List<CalUtil.PointData> importablePoints, Map<String, CalUtil.PointData> dbPoints) {
        List<CalUtil.PointData> pointsMissingInXml = new ArrayList<>();

        Iterator<Map.Entry<String, CalUtil.PointData>> dbPointIt = dbPoints.entrySet().iterator();
        while (dbPointIt.hasNext()) {
            Map.Entry<String, CalUtil.PointData> dbPointEntry = dbPointIt.next();
            CalUtil.PointData dbPoint = dbPointEntry.getValue();

            CalUtil.PointData matchingPoint = utils.findMatchingPoint(dbPoint, importablePoints);
            // we have a point in the DB that is missing in the XML File
            if (null == matchingPoint) {
                pointsMissingInXml.add(dbPoint);
            }
            else {
                // test for existence of the dbPoint in the matchingPoint subpoints (the matching part is not
                // that important since we are searching in the importablePoint list
                if (dbPoint.subPoints.size() != matchingPoint.subPoints.size()) {
               pointsMissingInXml.add(dbPoint);
                } else {
                 Iterator<CalUtil.PointData> dbSubIt = dbPoint.subPoints.iterator();
                 while(dbSubIt.hasNext()){
                     CalUtil.PointData dbSubPoint = dbSubIt.next();
                     CalUtil.PointData matchingSubPoint = utils.findMatchingSubPoint(dbSubPoint, matchingPoint.subPoints);
                     if (null == matchingSubPoint) {
                         pointsMissingInXml.add(dbPoint);
                         break;
                     }
                 }
                }
            }
        }
        return pointsMissingInXml;
    }

    /**
     * Pairs a point missing in the XML with a point missing in the db when expander, type and I/O
     * number match for the point and for its sub points; I/O type is not compared, so for example
     * a DI and a DO at the same I/O number are paired.
     */
    private Map<CalUtil.PointData, CalUtil.PointData> createIO_TypeMismatchPointsMap(List<CalUtil.PointData> pointsMissingInXml, List<CalUtil.PointData> pointsMissingInDb) {
        Map<CalUtil.PointData, CalUtil.PointData> resultMap = new HashMap<>();

        Iterator<CalUtil.PointData> pointMissingInXmlIt = pointsMissingInXml.iterator();
        // while more points missing in xml
        while(pointMissingInXmlIt.hasNext()) {
            CalUtil.PointData pointMissingInXml = pointMissingInXmlIt.next();

            Iterator<CalUtil.PointData> pointMissingInDbIt = pointsMissingInDb.iterator();
            // while more points missing in db
            while(pointMissingInDbIt.hasNext()) {
                CalUtil.PointData pointMissingInDb = pointMissingInDbIt.next();
                // if the expander number matches, type matches, io number matches then we might have something
                // then iterate more on the sub points lists to see if they match too.


                if (pointMissingInXml.subPoints.size() != pointMissingInDb.subPoints.size()) {
                    // do nothing
                } 
                else {
                    if (utils.expanderMatch(pointMissingInXml, pointMissingInDb)) {
                        if (utils.mbTypeMatch(pointMissingInXml, pointMissingInDb)) {
                            if (utils.ioNumberMatch(pointMissingInXml, pointMissingInDb)) {
                                 // search for all subpoints in the missing in db list, to see if any of them match
                                Iterator<CalUtil.PointData> subPointsMissingInXmlIt = pointMissingInXml.subPoints.iterator();
                                int matchCount = 0;
                                while (subPointsMissingInXmlIt.hasNext()){
                                    CalUtil.PointData subPointMissingInXml = subPointsMissingInXmlIt.next();
                                    Iterator<CalUtil.PointData> subPointsMissingInDbIt = pointMissingInDb.subPoints.iterator();
                                    while (subPointsMissingInDbIt.hasNext()){
                                        CalUtil.PointData subPointMissingInDb = subPointsMissingInDbIt.next();
                                        if (utils.expanderMatch(subPointMissingInXml, subPointMissingInDb)) {
                                            if (utils.mbTypeMatch(subPointMissingInXml, subPointMissingInDb)) {
                                                if (utils.ioNumberMatch(subPointMissingInXml, subPointMissingInDb)) {
                                                     // count the matching sub points
                                                      matchCount++;

                                                }
                                            }
                                        }
                                    }
                                }
                                if (matchCount == pointMissingInXml.subPoints.size()) {
                                    resultMap.put(pointMissingInXml, pointMissingInDb);
                                    // also remove the pointMissingInDb from the list of pointsMissingInDb because they aren't missing
                                    pointMissingInDbIt.remove();
                                    pointMissingInXmlIt.remove();
                                    break;
                                }
                            } 
                        }
                    }
                }
            }
        }        
        return resultMap;
    }
        
    /**
    *
    * @param file - the path/file to import
    * @return the points read from the file, keyed by expander number, type and io number
    */
    private CalUtil.EquipmentPoints importPointsFromXML(File file) throws CJException {
       // Points are keyed by expander:type:io number, e.g. "1:ai:3"; a missing attribute becomes
       // "null" in the key, and a later point with the same key replaces the earlier one.
       Map<String, CalUtil.PointData> pointCalData = new HashMap<>();
       CalUtil.EquipmentPoints eqCalData = new CalUtil.EquipmentPoints();
       try {
           Document doc =  XMLHelper.JDOMParse(file, false, true);
           List<Element> points = doc.getRootElement().getChildren("POINT");
           for (Element point : points) {
               CalUtil.PointData ioData = new CalUtil.PointData();
               ioData.expanderNumber = point.getAttributeValue("expander_number");
               ioData.mbType = point.getAttributeValue("type");
               ioData.ioNumber = point.getAttributeValue("io_number");
               ioData.ioType = point.getAttributeValue("iotype");
               ioData.displayName = point.getAttributeValue("display_name");

               List<Element> calData = point.getChildren("PAIR");
               ioData.calibrationRefValPairs = getNodeValuePairsFromXml(calData);

               List<Element> subpoints = point.getChildren("SUB_POINT");
               for ( Element subpoint : subpoints ){
                   CalUtil.PointData subpointIoData = new CalUtil.PointData();
                   subpointIoData.subMbRefName = subpoint.getAttributeValue("refName");
                   subpointIoData.expanderNumber = subpoint.getAttributeValue("expander_number");
                   subpointIoData.mbType = subpoint.getAttributeValue("type");
                   subpointIoData.ioNumber = subpoint.getAttributeValue("io_number");
                   subpointIoData.ioType = subpoint.getAttributeValue("iotype");
                   subpointIoData.displayName = subpoint.getAttributeValue("display_name");

                   List<Element> subpointCalData = subpoint.getChildren("PAIR");
                   subpointIoData.calibrationRefValPairs = getNodeValuePairsFromXml(subpointCalData);
                   ioData.subPoints.add(subpointIoData);
               }

               // Build up the point key
               String key = ioData.expanderNumber + ":" + ioData.mbType + ":" + ioData.ioNumber;
               pointCalData.put(key, ioData);
           }
           eqCalData.pointCalMap = pointCalData;
       } catch (Exception e) {
           String msg = "Failed to import calibration data from XML file: " + file.getPath();
           if(trace.on)trace.error(msg, e);
           CJProduct.logFault(msg, e);
           throw new CJException(msg);
       }
       return eqCalData;
    }

    private List<CalUtil.Pair> getNodeValuePairsFromXml(List<Element> pairs) {
        List<CalUtil.Pair> nodeValuePairList = new ArrayList<>();
        for (Element node : pairs) {
            // A PAIR without a node or value attribute gives a null field in the pair.
            CalUtil.Pair nodeValuePair = new CalUtil.Pair(node.getAttributeValue(CAL_NODE), node.getAttributeValue(CAL_VALUE));
            nodeValuePairList.add(nodeValuePair);
        }
        return nodeValuePairList;
    }
}
