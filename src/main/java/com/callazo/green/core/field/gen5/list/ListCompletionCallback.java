/*
 * Receives the resulting node list when list synchronization ends; may throw CJException.
 */
package com.callazo.green.core.field.gen5.list;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public interface ListCompletionCallback {

    void postProcess(List<CoreNode> nodes) throws CJException;
}
