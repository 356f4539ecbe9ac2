/*
 * Lazily created Spring bean that builds the user-defined conditional matching a path type, giving
 * it a new ConditionalKey and parsing the first operand string into that type's path.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class CustomConditionalFactory {
    public CustomConditionalBase createCustomConditional(String value1Path, Comparator comparator, OperandType value2Type, String value2, TouchViewAdapter touchViewAdapter) {
        // Reads the path type from the adapter's touch view, then delegates.
        return createCustomConditional(value1Path, comparator, value2Type, value2, touchViewAdapter.getTouchView().getPathType());
    }

    public CustomConditionalBase createCustomConditional(String value1Path, Comparator comparator, OperandType value2Type, String value2, Path.Type pathType) {
        if (pathType == Path.Type.BACnet) {
            // The new key is only made unique when the conditional is passed to
            // ConditionalLibrarian.addConditional.
            return new BACnetCustomConditional(new ConditionalKey(), new BACnetPath(value1Path), comparator, value2Type, value2);
        } else if (pathType == Path.Type.GQL) {
            return new GQLCustomConditional(new ConditionalKey(), new GQLPath(value1Path), comparator, value2Type, value2);
        } else {
            // Any other path type, null included, fails with an unchecked exception.
            throw new RuntimeException("Unsupported '" + pathType + "' path type.");
        }
    }
}
