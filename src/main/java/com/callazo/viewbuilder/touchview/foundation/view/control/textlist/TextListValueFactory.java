/*
 * Spring component that creates the concrete value class for a path type, with separate GQL and
 * BACnet classes for plain and conditional values. The adapter overloads read the type from the
 * adapter's touch view. Any other type, including null, throws RuntimeException, and @Lazy delays
 * creating the bean until it is first requested.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class TextListValueFactory
{
	public TextListValue createTextListValue(TouchViewAdapter touchViewAdapter)
	{
		return createTextListValue(touchViewAdapter.getTouchView().getPathType());
	}

	public TextListValue createTextListValue(Path.Type pathType)
	{
		if (pathType == Path.Type.GQL)
		{
			return new GQLTextListValue();
		}
		else if (pathType == Path.Type.BACnet)
		{
			return new BACnetTextListValue();
		}
		throw new RuntimeException("Unsupported '" + pathType + "' path type.");
	}

	public ConditionalTextListValue createConditionalTextListValue(TouchViewAdapter touchViewAdapter)
	{
		return createConditionalTextListValue(touchViewAdapter.getTouchView().getPathType());
	}

	public ConditionalTextListValue createConditionalTextListValue(Path.Type pathType)
	{
		if (pathType == Path.Type.GQL)
		{
			return new GQLConditionalTextListValue();
		}
		else if (pathType == Path.Type.BACnet)
		{
			return new BACnetConditionalTextListValue();
		}
		throw new RuntimeException("Unsupported '" + pathType + "' path type.");
	}
}
