package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLBlob;

/**
 * A column of binary data.
 */
public interface BlobColumn extends Column<byte[]>, SQLBlob {
}
