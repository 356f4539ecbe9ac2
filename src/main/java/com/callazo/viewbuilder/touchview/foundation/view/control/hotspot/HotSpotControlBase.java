/*
 * Models a touch-view hot-spot control whose clickable area is held two ways: as the location and
 * size kept by the control base, and as a flat integer coordinate list. Setting size or location
 * rebuilds the list, and setting the list rebuilds size and location, so the two stay in step for
 * a rectangle. It also holds an optional conditional key, hands out a resource copier for it, and
 * copies itself with an empty id.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.hotspot;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.ControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * NON_NULL drops a cleared conditional key from the output, and location and size are left out of
 * JSON since coords carries the same geometry.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"location", "size"})
public class HotSpotControlBase extends ControlBase implements HotSpotCoords, ConditionalUser
{
	final private static String TYPE = "HotSpotControl";

	protected HotSpotControlShape shape;
	// Rectangle order is left, top, right, bottom; updateRectangleCoords clears and refills this
	// list in place, so any list handed to setCoords must be mutable.
	protected List coords = new ArrayList();

	// Flattened into this control's JSON with each key property prefixed by ck.; null when no
	// conditional applies.
	@JsonUnwrapped(prefix="ck.")
	private ConditionalKey conditionalKey;

	public HotSpotControlBase()
	{
		// shape is still null at this point, so the updateCoords inside setSize returns early;
		// coords are first built once a location is set.
		setSize(new Size(50, 50));
		shape = HotSpotControlShape.RECTANGLE;
	}

	public HotSpotControlBase(String controlId, Location location, Size size, HotSpotControlShape shape, List<Integer> coords)
	{
		super(controlId, location);
		// Shape must be set before coords, since updateSizeFromCoords returns without converting
		// when shape is null.
		setShape(shape);
		setCoords(coords);
	}

	/**
	 * @return - subclass unique type identifier
	 */
	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public HotSpotControlShape getShape()
	{
		// Reports RECTANGLE whatever the shape field holds; updateCoords and updateSizeFromCoords
		// switch on the field itself.
		return HotSpotControlShape.RECTANGLE;
	}

	@Override
	public void setShape(HotSpotControlShape hotSpotControlShape)
	{
		shape = hotSpotControlShape;

	}

	@Override
	public TouchViewControl copy()
	{
		HotSpotControlBase copy = new HotSpotControlBase();
		return copy(copy);
	}

	public TouchViewControl copy(HotSpotControlBase copy)
	{
		// Each setter below triggers a coordinate refresh, and because setCoords runs last, the
		// copied list finally decides the copy's size and location.
		copy.setId("");
		copy.setLocation(location);
		copy.setConditionalKey(conditionalKey);
		copy.setSize(getSize());
		copy.setShape(shape);
		// The copy gets its own list, so later coordinate changes on either control do not affect
		// the other.
		copy.setCoords(coords == null ? null : new ArrayList<Integer>(coords));

		return copy;
	}


	@Override
	public ResourceCopier fetchResourceCopier()
	{
		return new CompoundResourceCopier(new ConditionalUserCopier(this));
	}

	@Override
	public ImageIcon iconForPalette()
	{
		return VbImage.HOT_SPOT_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
	}

	@Override
	public String titleResourceKey()
	{
		return "touchview.controls.hotspot";
	}

	@Override
	public Sizable.Type getSizableType() {
		return Sizable.Type.All;
	}

	@Override
	public List<Integer> getCoords()
	{
		return coords;
	}

	@Override
	public void setCoords(List<Integer> coords)
	{
		this.coords = coords;
		// For a rectangle this calls setLocation and setSize, which in turn clear and refill this
		// same list.
		updateSizeFromCoords();
	}

	@Override
	@JsonIgnore
	public void setSize(Size size)
	{
		super.setSize(size);
		// Keeps coords in step with the new size.
		updateCoords();
	}

	@Override
	@JsonIgnore
	public Size getSize()
	{
		return super.getSize();
	}

	@Override
	@JsonIgnore
	public void setLocation(Location location)
	{
		super.setLocation(location);
		updateCoords();
	}

	@Override
	@JsonIgnore
	public Location getLocation()
	{
		return super.getLocation();
	}

	@Override
	public void setConditionalKey(ConditionalKey conditionalKey)
	{
		// A key the librarian treats as none is stored as null, so fetchUsingConditional reports
		// false and NON_NULL leaves it out of JSON.
		if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
			this.conditionalKey = null;
		} else {
			this.conditionalKey = conditionalKey;
		}
	}

	@Override
	public ConditionalKey getConditionalKey()
	{
		return conditionalKey;
	}

	@Override
	public boolean fetchUsingConditional()
	{
		return conditionalKey != null;
	}


	// Returns until size, shape and location are all set, which is why the first setter calls on a
	// new control leave coords untouched.
	protected void updateCoords()
	{
		if ((size == null) || (shape == null) || (location == null))
			return;

		switch (shape) {
			case CIRCLE:
				updateCircleCoords();
				break;

			case RECTANGLE:
				updateRectangleCoords();
				break;

			case POLYGON:
				updatePolygonCoords();
				break;
		}
	}

	protected void updateRectangleCoords()
	{
		// Example: left 10, top 20, width 50, height 30 gives [10, 20, 60, 50].
		coords.clear();
		coords.add(location.getLeft()); //left/x
		coords.add(location.getTop()); // top/y
		coords.add(location.getLeft()+size.getWidth()); //right
		coords.add(location.getTop()+size.getHeight()); //bottom
	}

	protected void updatePolygonCoords()
	{

	}

	protected void updateCircleCoords()
	{

	}


	protected void updateSizeFromCoords()
	{
		// A null location also stops the conversion, so coords set before any location are stored
		// but not turned into a size.
		if ((coords == null) || (shape == null) || (location ==  null)) {
			return;
		}

		switch (shape) {
			case CIRCLE:
				updateCircleSizeAndLocation();
				break;
			case RECTANGLE:
				updateRectangleSizeAndLocation();
				break;
			case POLYGON:
				updatePolygonSizeAndLocation();
		}

	}

	private void updateRectangleSizeAndLocation()
	{
		// Needs at least four entries or get throws IndexOutOfBoundsException. Example: [10, 20,
		// 60, 50] gives width 50 and height 30. Both are read before setLocation, which refills
		// coords using the old size.
		int width = (Integer) coords.get(2) - (Integer) coords.get(0);
		int height = (Integer) coords.get(3) - (Integer) coords.get(1);
		// Location receives coords[1] (top) then coords[0] (left); after setLocation refills
		// coords, setSize refills them again with the new size.
		setLocation(new Location((Integer) coords.get(1), (Integer) coords.get(0)));
		setSize(new Size(width, height));
	}

	private void updatePolygonSizeAndLocation()
	{
	}

	private void updateCircleSizeAndLocation()
	{
	}

}
