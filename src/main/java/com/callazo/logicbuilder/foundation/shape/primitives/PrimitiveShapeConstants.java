/*
 * Holds the singleton shape instances and a registry list used to look shapes up by type name and
 * to apply a skin. When the class loads, the static block registers SQUARE, POINT, TEXT_SHAPE and
 * MULTIBLOCK and gives them the current skin. Only these registered shapes are reskinned by
 * setSkin or found by getShape.
 */
package com.callazo.logicbuilder.foundation.shape.primitives;

import com.callazo.logicbuilder.foundation.shape.skins.Skin;
import com.callazo.logicbuilder.foundation.shape.skins.SkinLord;

import java.util.ArrayList;
import java.util.List;

public class PrimitiveShapeConstants {
    public static final RectangularShape SQUARE = new RectangularShape();
    public static final OblongShape POINT = new OblongShape();
    public static final PinchedOblongShape PINCHED_POINT = new PinchedOblongShape();
    public static final TextShape TEXT_SHAPE = new TextShape();
    public static final MultiblockShape MULTIBLOCK = new MultiblockShape();
    /**
     * Initialised before the static block runs, because static initialisers execute in text order.
     */
    private static List<PrimitiveShape> shapes = new ArrayList<PrimitiveShape>();

    static {
        shapes.add(SQUARE);
        shapes.add(POINT);
        shapes.add(TEXT_SHAPE);
        shapes.add(MULTIBLOCK);
        setSkin(SkinLord.getCurrentSkin());
    }

    public static void setSkin(Skin skin) {
        for (PrimitiveShape shape : shapes) {
            // Each shape asks the skin for its own microblock skin.
            shape.setMicroblockSkin(skin.getMicroblockSkin(shape));
        }
    }

    public static PrimitiveShape getShape(String shapeName) {
        for (PrimitiveShape ms : shapes) {
            if (ms.toString().equals(shapeName)) {
                return ms;
            }
        }
        // Unknown names throw rather than return null.
        throw new RuntimeException("MicroblockShape.getShape called with unknown shapeName: '" + shapeName + "'");
    }

    public static List listAllShapes() {
        // Returns a copy, so callers cannot change the registry.
        return new ArrayList<PrimitiveShape>(shapes);
    }
}
