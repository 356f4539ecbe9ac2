/*
 * A Spring factory that returns a new TouchViewInfoWriter or TouchViewInfoReader on each call.
 * Each one gets its own fresh SerializedViewInfo, and the writer also gets a new TouchViewVersion.
 * Because nothing is kept between calls, separate readers and writers share no state.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.viewbuilder.touchview.foundation.serialization.TouchViewInfoReader;
import com.callazo.viewbuilder.touchview.foundation.serialization.TouchViewInfoWriter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewVersion;

import org.springframework.stereotype.Component;

@Component
public class TouchViewInfoReaderWriterFactory {

    public TouchViewInfoWriter createTouchViewInfoWriter() {
        return new TouchViewInfoWriter(new SerializedViewInfo(), new TouchViewVersion());
    }

    public TouchViewInfoReader createTouchViewInfoReader() {
        return new TouchViewInfoReader(new SerializedViewInfo());
    }
}
