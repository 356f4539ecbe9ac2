/*
 * Builds side-by-side "before : after" rows for an import preview of calibration points, one list
 * per category: importable, duplicate, IO-type change, missing in XML and missing in the database.
 * Each package-private create method walks its input points and their subpoints and calls
 * getBeforeAfterPointData for each. That method pairs the identifying fields and uses getMap to
 * flatten each side's calibration ref/value pairs into ten fixed columns. The lists are filled
 * only by the create methods and are never cleared, so a second call appends more rows. The
 * getters hand out the lists themselves.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImportPreview {
    /**
     * Used only by getMap, which writes to it when tracing is switched on.
     */
    private static final CJTrace trace = new CJTrace(ImportPreview.class);

    /**
     * Rows are appended in walk order: a parent point's row, then one row per subpoint.
     */
    private List<UI_PointData> importablePointsList = new ArrayList<UI_PointData>();
    private List<UI_PointData> duplicatePointsList = new ArrayList<UI_PointData>();
    private List<UI_PointData> ioTypeChangeList = new ArrayList<UI_PointData>();
    private List<UI_PointData> pointsMissingInXmlList = new ArrayList<UI_PointData>();
    private List<UI_PointData> pointsMissingInDbList = new ArrayList<UI_PointData>();

    /**
     * Delegate used to pair subpoints across the two sides.
     */
    private CalUtil util = new CalUtil();

    /**
     * Keys of the map that getMap builds; each key feeds exactly one UI_Pair column of
     * UI_PointData.
     */
    private static String OFFSET_POLARITY = "OFFSET_POLARITY";
    private static String SENSOR_ACTUATOR_TYPE = "SENSOR_ACTUATOR_TYPE";
    private static String MIN = "MIN";
    private static String MAX = "MAX";
    private static String RESOLUTION = "RESOLUTION";
    private static String CHECKOUT_DONE = "CHECKOUT_DONE";
    private static String CHECKOUT_TIME = "CHECKOUT_TIME";
    private static String CHECKOUT_DATE = "CHECKOUT_DATE";
    private static String CHECKOUT_NOTATION = "CHECKOUT_NOTATION";
    private static String CHECKOUT_OPERATOR = "CHECKOUT_OPERATOR";


    /**
     * True when any of the four checked lists has a row; duplicatePointsList is not consulted, so
     * a preview holding only duplicates returns false.
     */
    public boolean hasData() {
        return (
                !importablePointsList.isEmpty()  ||
                !ioTypeChangeList.isEmpty()      ||
                !pointsMissingInXmlList.isEmpty() ||
                !pointsMissingInDbList.isEmpty()
               );
    }

    /**
     * Returns the field itself, so changes made by a caller alter the preview's own data.
     */
    public List<UI_PointData> getImportablePointsPreview() {
        return importablePointsList;
    }

    public List<UI_PointData> getDuplicatePointsPreview() {
        return duplicatePointsList;
    }

    public List<UI_PointData> getIO_TypeMismatchPoints() {
        return ioTypeChangeList;
    }

    public List<UI_PointData> getMissingDbPointsList() {
        return pointsMissingInXmlList;
    }

    public List<UI_PointData> getMissingXmlPointsList() {
        return pointsMissingInDbList;
    }



    // Inner class
    public class UI_Pair {
        /**
         * Empty defaults make a pair built with the no-argument constructor show blank on both
         * sides.
         */
        private String oldValue = "";
        private String newValue = "";
        public UI_Pair() { }
        public UI_Pair(String oldValue, String newValue) {
            // Nulls are normalised to "" so that display and toString never show "null"; for
            // example, (null, "5") becomes "" and "5", printed as ":5".
            this.oldValue = oldValue == null ? "" : oldValue;
            this.newValue = newValue == null ? "" : newValue;
        }
        public String getOld() { return oldValue; }
        public String getNew() { return newValue; }
        @Override
        public String toString() {
            // Old and new values joined by a colon, for example "0:1" for a value changed from 0
            // to 1.
            return oldValue + ":" + newValue;
        }
    }

    // Inner class
    public class UI_PointData {
        /**
         * Set from the before side only (see getBeforeAfterPointData).
         */
        private String refName;
        /**
         * These defaults are replaced wholesale by getBeforeAfterPointData rather than mutated.
         */
        private UI_Pair expanderNumber = new UI_Pair();
        private UI_Pair mbType = new UI_Pair();
        private UI_Pair ioNumber = new UI_Pair();
        private UI_Pair ioType = new UI_Pair();


        private UI_Pair displayName = new UI_Pair();
        private UI_Pair offsetPolarity = new UI_Pair();
        private UI_Pair sensorActuatorType = new UI_Pair();
        private UI_Pair minimum = new UI_Pair();
        private UI_Pair maximum = new UI_Pair();
        private UI_Pair resolution = new UI_Pair();
        private UI_Pair checkoutDone = new UI_Pair();
        private UI_Pair checkoutTime = new UI_Pair();
        private UI_Pair checkoutDate = new UI_Pair();
        private UI_Pair checkoutNotation = new UI_Pair();
        private UI_Pair checkoutOperator = new UI_Pair();


        public UI_Pair getDisplayName() { return displayName; }
        public String getRefName() { return refName; }
        public UI_Pair getExpanderNumber() { return expanderNumber; }
        public UI_Pair getMbType() { return mbType; }
        public UI_Pair getIO_Number() { return ioNumber; }
        public UI_Pair getIO_Type() { return ioType; }

        public UI_Pair getOffsetPolarity() { return offsetPolarity; }
        public UI_Pair getSensorActuatorType() { return sensorActuatorType; }
        public UI_Pair getMinimum() { return minimum; }
        public UI_Pair getMaximum() { return maximum; }
        public UI_Pair getResolution() { return resolution; }
        public UI_Pair getCheckoutDone() { return checkoutDone; }
        public UI_Pair getCheckoutTime() { return checkoutTime; }
        public UI_Pair getCheckoutDate() { return checkoutDate; }
        public UI_Pair getCheckoutNotation() { return checkoutNotation; }
        public UI_Pair getCheckoutOperator() { return checkoutOperator; }

    }


    /**
     * The database point is the before side and the import point the after side. The parent row is
     * added only when at least one side carries data, but its subpoints are added in every case,
     * each matched to a database subpoint through util.findMatchingSubPoint.
     */
    void createImportablePointsPreview(List<CalUtil.PointData> importPoints, Map<String, CalUtil.PointData> dbPointMap) {
        for (CalUtil.PointData importPoint : importPoints) {
            // Points are matched by mbRefName; Map.get yields null when the name is absent from
            // the database map.
            CalUtil.PointData dbMatch = dbPointMap.get(importPoint.mbRefName);

            // If either point is not null, add to the table
            if (!isNullPoint(dbMatch) || !isNullPoint(importPoint)) {
                // Database values go on the left and imported values on the right of each pair.
                UI_PointData pointData = getBeforeAfterPointData(dbMatch, importPoint);
                importablePointsList.add(pointData);
            }

            // Add subpoints to the table (if any)
            List<CalUtil.PointData> importSubPoints = importPoint.subPoints;
            List<CalUtil.PointData> dbSubPoints = dbMatch.subPoints;
            for (CalUtil.PointData importSubPoint : importSubPoints) {
                CalUtil.PointData dbSubMatch = util.findMatchingSubPoint(importSubPoint, dbSubPoints);
                UI_PointData pointData = getBeforeAfterPointData(dbSubMatch, importSubPoint);
                importablePointsList.add(pointData);
            }
        }
    }


    /**
     * Each duplicate becomes a row whose after side is a freshly constructed PointData. Unlike the
     * missing-point previews, there is no isNullPoint filter here, so every duplicate and every
     * one of its subpoints gets a row.
     */
    void createDuplicatePointsPreview(List<CalUtil.PointData> duplicatePoints) {
        for (CalUtil.PointData point : duplicatePoints) {
            UI_PointData pointData = getBeforeAfterPointData(point, new CalUtil.PointData());
            duplicatePointsList.add(pointData);

            List<CalUtil.PointData> subPoints = point.subPoints;
            for (CalUtil.PointData subPoint : subPoints) {
                pointData = getBeforeAfterPointData(subPoint, new CalUtil.PointData());
                duplicatePointsList.add(pointData);
            }
        }
    }


    /**
     * A point counts as empty only when expanderNumber, ioNumber and ioType are all null and it
     * has no calibration pairs. A point with ioNumber "3" and no pairs is therefore not empty.
     */
    private boolean isNullPoint(CalUtil.PointData point) {
        if (null == point.expanderNumber &&
                null == point.ioNumber &&
                 null == point.ioType &&
                    point.calibrationRefValPairs.size() == 0) {
            return true;
        }

        return false;
    }


    /**
     * All ten keys are seeded with "" first, so every get in getBeforeAfterPointData finds a key
     * even when the list lacks that parameter. When two pairs map to the same key, the later one
     * in the list overwrites the earlier one; for example, with calibration_offset then polarity,
     * polarity's value wins.
     */
    private Map<String, String> getMap(List<CalUtil.Pair> pairs) {
        Map<String, String> pairMap = new HashMap<String, String>();

        // Initialize the map with keys and prevent null value errors
        pairMap.put(OFFSET_POLARITY, "");
        pairMap.put(SENSOR_ACTUATOR_TYPE, "");
        pairMap.put(MIN, "");
        pairMap.put(MAX, "");
        pairMap.put(RESOLUTION, "");
        pairMap.put(CHECKOUT_DONE, "");
        pairMap.put(CHECKOUT_TIME, "");
        pairMap.put(CHECKOUT_DATE, "");
        pairMap.put(CHECKOUT_NOTATION, "");
        pairMap.put(CHECKOUT_OPERATOR, "");

        for (CalUtil.Pair pair : pairs) {
            // Switching on a String requires relPath to be non-null; a null relPath throws
            // NullPointerException.
            switch (pair.relPath) {
                case "calibration_offset":
                // Offset and polarity share one column, as do sensor and actuator type below.
                case "polarity":               pairMap.put(OFFSET_POLARITY, pair.value);            break;
                case "input_type":
                // Skipped without logging because the IO type is shown through the separate ioType
                // pair.
                case "output_type":                                                                 break;      // IO type is not part of the map
                case "sensor_type":
                case "actuator_type":          pairMap.put(SENSOR_ACTUATOR_TYPE, pair.value);       break;
                case "min_pres_value":         pairMap.put(MIN, pair.value);                        break;
                case "max_pres_value":         pairMap.put(MAX, pair.value);                        break;
                case "resolution":             pairMap.put(RESOLUTION, pair.value);                 break;
                case "~checkout/done":         pairMap.put(CHECKOUT_DONE, pair.value);              break;
                case "~checkout/time":         pairMap.put(CHECKOUT_TIME, pair.value);              break;
                case "~checkout/date":         pairMap.put(CHECKOUT_DATE, pair.value);              break;
                case "~checkout/notation":     pairMap.put(CHECKOUT_NOTATION, pair.value);          break;
                case "~checkout/operator":     pairMap.put(CHECKOUT_OPERATOR, pair.value);          break;

                // Anything else on the list is unexpected
                default:
                    // An unknown parameter is logged and dropped; the loop continues with the
                    // remaining pairs rather than failing.
                    String msg = "Unexpected calibration parameter: " + pair.relPath;
                    // The trace message is conditional on trace.on, but the fault log below is
                    // written in every case.
                    if (trace.on)
                        trace.error(msg);
                    CJProduct.logFault(msg);
                    break;
            }
        } 

        return pairMap;
    }



    /**
     * Both arguments are dereferenced, so neither may be null; callers pass a new PointData for an
     * absent side. For example, a before minimum of "0" and no after minimum give a minimum pair
     * of "0":"".
     */
    private UI_PointData getBeforeAfterPointData(CalUtil.PointData before, CalUtil.PointData after) {
        UI_PointData pointData = new UI_PointData();

        pointData.displayName = new UI_Pair(before.displayName, after.displayName);
        // Only the before side's reference name is kept, even when it differs from the after
        // side's.
        pointData.refName = before.mbRefName;
        pointData.expanderNumber = new UI_Pair(before.expanderNumber, after.expanderNumber);
        pointData.mbType = new UI_Pair(before.mbType, after.mbType);
        pointData.ioNumber = new UI_Pair(before.ioNumber, after.ioNumber);
        pointData.ioType = new UI_Pair(before.ioType, after.ioType);

        Map<String, String> beforeMap = getMap(before.calibrationRefValPairs);
        Map<String, String> afterMap = getMap(after.calibrationRefValPairs);

        pointData.offsetPolarity   = new UI_Pair(beforeMap.get(OFFSET_POLARITY),        afterMap.get(OFFSET_POLARITY));
        pointData.sensorActuatorType = new UI_Pair(beforeMap.get(SENSOR_ACTUATOR_TYPE),  afterMap.get(SENSOR_ACTUATOR_TYPE));
        pointData.minimum          = new UI_Pair(beforeMap.get(MIN),                    afterMap.get(MIN));
        pointData.maximum          = new UI_Pair(beforeMap.get(MAX),                    afterMap.get(MAX));
        pointData.resolution       = new UI_Pair(beforeMap.get(RESOLUTION),             afterMap.get(RESOLUTION));
        pointData.checkoutDone     = new UI_Pair(beforeMap.get(CHECKOUT_DONE),          afterMap.get(CHECKOUT_DONE));
        pointData.checkoutTime     = new UI_Pair(beforeMap.get(CHECKOUT_TIME),          afterMap.get(CHECKOUT_TIME));
        pointData.checkoutDate     = new UI_Pair(beforeMap.get(CHECKOUT_DATE),          afterMap.get(CHECKOUT_DATE));
        pointData.checkoutNotation = new UI_Pair(beforeMap.get(CHECKOUT_NOTATION),      afterMap.get(CHECKOUT_NOTATION));
        pointData.checkoutOperator = new UI_Pair(beforeMap.get(CHECKOUT_OPERATOR),      afterMap.get(CHECKOUT_OPERATOR));

        return pointData;
    }



    /**
     * Each map key is the before point and its value the after point. The order of rows follows
     * the iteration order of whatever map implementation is passed in.
     */
    void createIO_TypeMismatchPreview(Map<CalUtil.PointData, CalUtil.PointData> ioTypeChangePoints) {
        for(Map.Entry<CalUtil.PointData, CalUtil.PointData> entry : ioTypeChangePoints.entrySet()) {
            UI_PointData pointData = getBeforeAfterPointData(entry.getKey(), entry.getValue());
            ioTypeChangeList.add(pointData);

            // Add subpoints
            List<CalUtil.PointData> beforeSubPoints = entry.getKey().subPoints;
            List<CalUtil.PointData> afterSubPoints = entry.getValue().subPoints;

            // Only before-side subpoints are walked, so an after subpoint with no before
            // counterpart produces no row; matches are found by
            // util.findMatchingSubPointSansIoType.
            for (CalUtil.PointData beforeSubPoint : beforeSubPoints) {
                CalUtil.PointData afterSubPoint = util.findMatchingSubPointSansIoType(beforeSubPoint, afterSubPoints);
                pointData = getBeforeAfterPointData(beforeSubPoint, afterSubPoint);
                ioTypeChangeList.add(pointData);
            }
        }
    }


    /**
     * Each point is the before side with an empty after side. An empty parent is skipped, but its
     * subpoints are still examined individually.
     */
    void createPointsMissingInXmlPreview(List<CalUtil.PointData> pointsMissingInXml) {
        for (CalUtil.PointData point : pointsMissingInXml) {

            if (!isNullPoint(point)) {
                UI_PointData pointData = getBeforeAfterPointData(point, new CalUtil.PointData());
                pointsMissingInXmlList.add(pointData);
            }

            List<CalUtil.PointData> subPoints = point.subPoints;
            for (CalUtil.PointData subPoint : subPoints) {
                if (!isNullPoint(subPoint)) {
                    UI_PointData pointData = getBeforeAfterPointData(subPoint, new CalUtil.PointData());
                    pointsMissingInXmlList.add(pointData);
                }
            }
        }
    }


    /**
     * Mirrors createPointsMissingInXmlPreview with the sides swapped. Because the before side is
     * the empty PointData, each row's refName comes from that fresh object rather than from the
     * point itself.
     */
    void createPointsMissingInDbPreview(List<CalUtil.PointData> pointsMissingInDb) {
        for (CalUtil.PointData point : pointsMissingInDb) {

            if (!isNullPoint(point)) {
                UI_PointData pointData = getBeforeAfterPointData(new CalUtil.PointData(), point);
                pointsMissingInDbList.add(pointData);
            }

            List<CalUtil.PointData> subPoints = point.subPoints;
            for (CalUtil.PointData subPoint : subPoints) {
                if (!isNullPoint(subPoint)) {
                    UI_PointData pointData = getBeforeAfterPointData(new CalUtil.PointData(), subPoint);
                    pointsMissingInDbList.add(pointData);
                }
            }
        }
    }


}
