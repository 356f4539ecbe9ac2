/*
 * Shared Jackson TypeReference for List<Revision> that lets callers deserialize revision lists
 * with the element type kept. The private constructor leaves INSTANCE as the only way to obtain
 * one.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.callazo.green.toolscommon.revision.Revision;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class RevisionListTypeReference extends TypeReference<List<Revision>> {

    public static final RevisionListTypeReference INSTANCE = new RevisionListTypeReference();

    private RevisionListTypeReference()
    {
        //Singleton class.
    }

    @Override
    public boolean equals(Object that) {
        // Any instance of this class is equal to any other, because they all describe the same
        // generic type.
        if(that instanceof RevisionListTypeReference){
            return true;
        }

        return false;
    }
}
