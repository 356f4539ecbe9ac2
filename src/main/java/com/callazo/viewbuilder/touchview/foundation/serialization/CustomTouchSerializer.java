/*
 * Spring component registered under the qualifier customTouchSerializer. It passes its four
 * collaborators unchanged to TouchViewSerializer and overrides only canSerializeIn, so it claims a
 * file only when that file's header info marks it as a custom touch view.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builder.foundation.serialization.InvalidViewException;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.viewbuilder.touchview.foundation.legacy.PermissionsManagerWrapper;
import com.callazo.viewbuilder.touchview.foundation.serialization.verify.TouchViewSizeValidator;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
@Qualifier("customTouchSerializer")
public class CustomTouchSerializer extends TouchViewSerializer
{
    @Autowired
    public CustomTouchSerializer(TouchViewWriter touchViewWriter, TouchViewReader touchViewReader, PermissionsManagerWrapper permissionsManagerWrapper, TouchViewSizeValidator touchViewSizeValidator)
    {
        super(touchViewWriter, touchViewReader, permissionsManagerWrapper, touchViewSizeValidator);
    }
    @Override
    public boolean canSerializeIn(final File file) throws InvalidViewException
    {
        SerializedViewInfo info = new SerializedViewInfo();

        // When readInfo returns false the file is rejected at once; otherwise the answer is true
        // only for the CUSTOM_TOUCH view type.
        return info.readInfo(file) ? info.internalViewType == SerializedViewInfo.ViewType.CUSTOM_TOUCH : false;
    }
}
