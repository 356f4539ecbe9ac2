package com.callazo.green.web.util;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class JSONOutputter {

    /**
     * Takes a Map object and turns the values into a json variable
     *
     * @param map - map to turn into json variable string
     * @return a string format to be used anywhere JSON is acceptable
     */
    public static String createJSONFormatForMap(HashMap<String, String> map) {
        return createJSONFormatForMap(map, null);
    }

    /**
     * Takes a Map object and turns the values into a json variable
     *
     * @param map - map to turn into json variable string
     * @return a string format to be used anywhere JSON is acceptable
     */
    public static String createJSONFormatForMap(HashMap<String, String> map, List<String> sortedKeyList) {
        StringBuffer JSONStr = new StringBuffer("{");
        if (sortedKeyList == null){
            sortedKeyList = new ArrayList<>(map.keySet());
        }
        for (String key : sortedKeyList) {
            String value = map.get(key);
            JSONStr.append("\"");
            JSONStr.append(escapeJSON(String.valueOf(key)));
            if (value == null) {
                JSONStr.append("\":null,");
            } else {
                JSONStr.append("\":\"");
                JSONStr.append(escapeJSON(value));
                JSONStr.append("\",");
            }
        }
            //find the last ","
            int lastIndex = JSONStr.lastIndexOf(",");
            //replace the last "," with "}"
            if (lastIndex == -1) {
                JSONStr.append("}");
            } else {
                JSONStr.replace(lastIndex, lastIndex + 1, "}");
            }

        return JSONStr.toString();
    }

    /**
     * Takes a Map object and turns the values into a json variable
     *
     * @param map - map to turn into json variable string
     * @return a string format to be used anywhere JSON is acceptable
     */
    public static String create2DJSONFormatForMap(HashMap<String, HashMap<String, String>> map) {
        return create2DJSONFormatForMap(map, null);
    }

    /**
     * Takes a Map object and turns the values into a json variable
     *
     * @param map - map to turn into json variable string
     * @return a string format to be used anywhere JSON is acceptable
     */
    public static String create2DJSONFormatForMap(HashMap<String, HashMap<String, String>> map, HashMap<String, List<String>> keyMap) {
        StringBuffer JSONStr = new StringBuffer("{");
        Set<String> keySet = map.keySet();
        for (String key : keySet){
            String value = createJSONFormatForMap(map.get(key), keyMap == null ? null : keyMap.get(key));
            JSONStr.append("\"");
            JSONStr.append(escapeJSON(String.valueOf(key)));
            JSONStr.append("\":");
            JSONStr.append(value);
            JSONStr.append(",");
        }

            //find the last ","
            int lastIndex = JSONStr.lastIndexOf(",");
            //replace the last "," with "}"
            if (lastIndex == -1) {
                JSONStr.append("}");
            } else {
                JSONStr.replace(lastIndex, lastIndex + 1, "}");
            }

        return JSONStr.toString();
    }

    private static String escapeJSON(String s) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(s));
    }
}
