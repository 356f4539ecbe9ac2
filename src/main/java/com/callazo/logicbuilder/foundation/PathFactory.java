/*
 * Turns a dotted expression into a PathInstance of two parts, a pio name and an attribute, by
 * splitting on '.' and defaulting the attribute to "value". For example "a.b" gives ("a","b"), "a"
 * gives ("a","value"), an empty string gives ("","value"), and "a.b.c" is rejected.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.StringTokenizer;

public class PathFactory {

    private PathFactory(){

    }

    public static Path createPropertyPath(String propertyPathExpression){
        StringTokenizer tokenizer = new StringTokenizer(propertyPathExpression, ".");

        // StringTokenizer skips empty tokens, so "a..b" still counts as two tokens and passes this
        // check.
        if(tokenizer.countTokens() > 2){
            throw new RuntimeException("Too many '.' characters in expression: " + propertyPathExpression);
        }

        String pio = "";

        if(tokenizer.countTokens() < 1){
            pio = "";
        } else {
            pio = tokenizer.nextToken();
        }

        String attribute = "value";

        if(tokenizer.hasMoreTokens()){
            attribute = tokenizer.nextToken();
        }

        PathInstance nextPath = new PathInstance(pio, attribute);
        return nextPath;
          
    }


}
