/*
 * Turns a graphic view into one of another view class by copying the controls the target type can
 * serialize through the entity clipboard, then building a new view from it. The user's clipboard
 * contents for that data flavor are saved first and put back afterwards. When the target does not
 * support "color-map", image control maps are switched off for the copy and switched back on once
 * the new view exists.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.EntityClipboard;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarianDirector;
import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

public class GraphicViewsTypeTransformer
{
	public View transform(GraphicView toView, GraphicView fromView,
		EntityClipboard entityClipboard, ViewDirector viewDirector,
		SerializationDirector serializerDirector, LanguageInfo lookup)
	{
		GraphicView transformedView = fromView;
		// When both views have the same class, nothing is copied and fromView itself is returned.
		if(toView.getClass() != fromView.getClass())
		{
			// The librarian for the target class, taken from the Spring context, decides which
			// controls survive and whether colour maps are supported.
			ControlSerializerLibrarianDirector controlSerializerLibrarianDirector =
				Foundation.springContext.getBean("ControlSerializerLibrarianDirector",
				ControlSerializerLibrarianDirector.class);
			ControlSerializerLibrarian toViewControlSerializerLibrarian =
				controlSerializerLibrarianDirector.getControlSerializerLibrarian(toView.getClass());
			// Must run before the copy so that image controls are serialized with their maps off.
			disableImageControlMaps(toViewControlSerializerLibrarian,fromView);
			List<Control> supportedControls = getSupportedControls(fromView,
				toViewControlSerializerLibrarian);
			// The type is overridden before the copy so the clipboard view comes out as the target
			// type; fromView keeps this overridden type after the method returns.
			fromView.overrideViewType(toView.getViewType());
			// Saved because the copy below goes through the clipboard; the bytes are written back
			// once the new view has been created.
			byte[] originalClipboardContents =
				ClipboardAssistant.getByteArrayFromClipboard(EntityClipboard.dataFlavor);
			entityClipboard.copy(supportedControls,fromView,serializerDirector);
			transformedView = (GraphicView)entityClipboard.createClipboardView(
				viewDirector,serializerDirector,lookup);
			ClipboardAssistant.setClipboard(originalClipboardContents,
				EntityClipboard.dataFlavor);
			// Runs only after the new view is built, so the source view renders its image maps
			// again while the copy keeps them off.
			enableImageControlMaps(toViewControlSerializerLibrarian,fromView);
	 	}
	    return transformedView;
	}

	/**
	 * Keeps a control, in its original order, when either its name is a supported named control or
	 * the target has a serializer for its class; every other control is dropped.
	 */
	private List<Control> getSupportedControls(GraphicView fromView,
		ControlSerializerLibrarian toViewControlSerializerLibrarian)
	{
		List<Control> supportedControls = new ArrayList<Control>();
		List<Control> clipboardControls = fromView.getControls();
		for(Control clipboardControl : clipboardControls)
		{
			String cjvName = clipboardControl.getName();
			if(toViewControlSerializerLibrarian.isNamedControlSupported(cjvName))
			{
				supportedControls.add(clipboardControl);
			}
			else if(toViewControlSerializerLibrarian.getControlSerializer(
				clipboardControl.getClass()) != null)
			{
				supportedControls.add(clipboardControl);
			}
		}
		return supportedControls;
	}

	/**
	 * Acts only when the target lacks "color-map" support, and then re-renders each image
	 * control's preview so its drawing matches the map state.
	 */
	private void disableImageControlMaps(
		ControlSerializerLibrarian toViewControlSerializerLibrarian,
		GraphicView fromView)
	{
		if(!toViewControlSerializerLibrarian.isNamedControlSupported("color-map"))
		{
			for(Control control:fromView.getControls())
			{
				if(control instanceof ImageControl)
				{
					((ImageControl)control).enableMap(false);
					control.renderPreview(fromView);
				}
			}
		}
	}

	private void enableImageControlMaps(
		ControlSerializerLibrarian toViewControlSerializerLibrarian,
		GraphicView fromView)
	{
		if(!toViewControlSerializerLibrarian.isNamedControlSupported("color-map"))
		{
			for(Control control:fromView.getControls())
			{
				if(control instanceof ImageControl)
				{
					((ImageControl)control).enableMap(true);
					control.renderPreview(fromView);
				}
			}
		}
	}
}
