/*
 * Extends DataInputter with a way to ask which Source the data comes from.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.permissions.Source;

public interface SourceDataInputter  extends DataInputter
{
    Source getSource();
}
