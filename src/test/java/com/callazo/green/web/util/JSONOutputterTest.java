package com.callazo.green.web.util;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The JSON text made from a map, as the web pages' dialogs get their parameters: a value holding a
 * quote, a backslash and a line break is kept as it is.
 */
class JSONOutputterTest
{
    @Test
    void valueWithQuoteBackslashAndNewlineIsKept()
    {
        HashMap<String, String> map = new HashMap<>();
        // The literal holds a pair of quotes, a backslash and a newline; parsing it back with
        // org.json shows they were escaped.
        map.put("0", "say \"hi\"\\\nbye");
        assertEquals("say \"hi\"\\\nbye", new JSONObject(JSONOutputter.createJSONFormatForMap(map)).getString("0"));
    }
}
