/*
 * Turns an aspect type into the Aspect subclass a header holds: the home, back, alarm and
 * connection types become HeaderSystemButtonAspect wrapping a HeaderSystemButton with an image and
 * a linked screen id, the eight custom types become CustomHeaderButtonLinkAspect, and the title,
 * date and time types become TouchViewControlAspect. Images come from the resource map for the
 * header's resource size, and the header's class picks between touch-view and system-touch
 * variants. The header subclasses call createAspect once per entry when they build their aspect
 * lists.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreenIdentifiers;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.AlarmScreen;

/**
 * The HeaderAspectFactory creates the {@link Aspect} of a header for each aspect type.
 */
public class HeaderAspectFactory {

    Aspect createAspect(Aspect.Type type, Header header) {
        // A CustomEquipmentTouchHeader also passes this test because it extends
        // EquipmentTouchHeader.
        boolean isForEquipmentTouchView = (header instanceof EquipmentTouchHeader);
        boolean isForPic6TouchView = (header instanceof PIC6TouchHeader);
        // The map is looked up for every type, including those that use no image, so header must
        // not be null.
        InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize.getImageResourceMap(header.getResourceSize());

        switch (type) {
            case HomeButton:
                HeaderSystemButton homeSystemButton = null;
                // Equipment and PIC6 headers get the touch-view home image; any other header, such
                // as a system-touch one, gets the system-touch image.
                if (isForEquipmentTouchView || isForPic6TouchView)
                    homeSystemButton = new HeaderSystemButton(type,
                            internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.HEADER_HOME_BUTTON_TOUCHVIEW).getImage(), "Home",
                            InternalImageResourceMap.ResourceKey.HEADER_HOME_BUTTON_TOUCHVIEW);
                else
                    homeSystemButton = new HeaderSystemButton(type,
                            internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.HEADER_HOME_BUTTON_SYSTEM_TOUCH).getImage(), "Home",
                            InternalImageResourceMap.ResourceKey.HEADER_HOME_BUTTON_SYSTEM_TOUCH);
                return new HeaderSystemButtonAspect(type, homeSystemButton);


            case BackButton:
                // The back button uses the touch-view image for every header kind.
                HeaderSystemButton backSystemButton = new HeaderSystemButton(type,
                        internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.HEADER_BACK_BUTTON_TOUCHVIEW).getImage(), "Home",
                        InternalImageResourceMap.ResourceKey.HEADER_BACK_BUTTON_TOUCHVIEW);
                return new HeaderSystemButtonAspect(type, backSystemButton);

            case AlarmButton:
                HeaderSystemButton alarmSystemButton = null;
                // Both branches use the same image and differ only in the linked screen id.
                if (isForEquipmentTouchView || isForPic6TouchView)
                    alarmSystemButton = new HeaderSystemButton(type,
                            internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.HEADER_ALARM_BUTTON_TOUCHVIEW).getImage(),
                            AlarmScreen.SCREEN_ID.toString(), InternalImageResourceMap.ResourceKey.HEADER_ALARM_BUTTON_TOUCHVIEW);
                else
                    alarmSystemButton = new HeaderSystemButton(type,
                            internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.HEADER_ALARM_BUTTON_TOUCHVIEW).getImage(),
                            SystemScreenIdentifiers.ALARM_MANAGER_SCREEN_ID.toString(), InternalImageResourceMap.ResourceKey.HEADER_ALARM_BUTTON_TOUCHVIEW);

                return new HeaderSystemButtonAspect(type, alarmSystemButton);

            case Custom1:
            case Custom2:
            case Custom3:
            case Custom4:

            case Custom5:
            case Custom6:
            case Custom7:
            case Custom8:
                // No control is attached here; CustomHeaderButtonLinkAspect finds its control
                // later from the CustomTouchView's librarian by type. Custom types are optional
                // and not suggested, so the new aspect starts unused.
                return createCustomHeaderButtonLinkAspect(type);

            case ScreenTitle:
            case Date:
            case Time:
                return new TouchViewControlAspect(type);

            case Connection:
                HeaderSystemButton connectionSystemButton = new HeaderSystemButton(type,
                        internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.DEFAULT_CONNECTION).getImage(),
                        SystemScreenIdentifiers.CONNECTION_SCREEN_ID.toString(), InternalImageResourceMap.ResourceKey.DEFAULT_CONNECTION);
                return new HeaderSystemButtonAspect(type, connectionSystemButton);

        }
        // Reached only by a type missing from the switch; a null type throws NullPointerException
        // at the switch instead.
        return new TouchViewControlAspect(type);
    }

    private Aspect createCustomHeaderButtonLinkAspect(Aspect.Type type) {
        CustomHeaderButtonLinkAspect customHeaderButtonLinkAspect = new CustomHeaderButtonLinkAspect(type);
        return customHeaderButtonLinkAspect;
    }
}
