/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the SVG writing is done here for the common 2D
 * entities (LINE, CIRCLE, ARC, ELLIPSE, LWPOLYLINE, POLYLINE, SOLID, POINT, TEXT, MTEXT and
 * INSERT of blocks), with layer visibility and colours.
 */
package org.kabeja.svg;

import org.kabeja.dxf.DXFBlock;
import org.kabeja.dxf.DXFDocument;
import org.kabeja.dxf.DXFEntity;
import org.kabeja.dxf.DXFLayer;
import org.kabeja.xml.SAXGenerator;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes a DXF document as SVG. Drawing units are kept; the y axis is flipped so the drawing
 * reads as in the DXF. Entities on layers that are off or frozen are left out.
 */
public class SVGGenerator implements SAXGenerator {
    public static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";
    private static final int MAX_BLOCK_DEPTH = 16;

    private DXFDocument document;
    private ContentHandler handler;
    private double[] bounds;

    @Override
    public void generate(DXFDocument document, ContentHandler handler, Map<?, ?> context) throws SAXException {
        this.document = document;
        this.handler = handler;
        bounds = document.getExtents();
        if (bounds == null) {
            bounds = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (DXFEntity entity : document.getEntities())
                extend(entity, 0, 0, 1, 1, 0, 0);
            if (bounds[0] > bounds[2])
                bounds = new double[]{0, 0, 100, 100};
        }
        double width = Math.max(bounds[2] - bounds[0], 1e-6);
        double height = Math.max(bounds[3] - bounds[1], 1e-6);
        double margin = Math.max(width, height) * 0.01;

        handler.startDocument();
        handler.startPrefixMapping("", SVG_NAMESPACE);
        AttributesImpl svg = new AttributesImpl();
        add(svg, "version", "1.1");
        add(svg, "width", number(width + 2 * margin));
        add(svg, "height", number(height + 2 * margin));
        add(svg, "viewBox", number(bounds[0] - margin) + " " + number(-bounds[3] - margin) + " "
                + number(width + 2 * margin) + " " + number(height + 2 * margin));
        start("svg", svg);
        AttributesImpl group = new AttributesImpl();
        add(group, "transform", "scale(1,-1)");
        add(group, "fill", "none");
        add(group, "stroke-width", number(Math.max(width, height) / 1000));
        start("g", group);
        for (DXFEntity entity : document.getEntities())
            draw(entity, null, 0);
        end("g");
        end("svg");
        handler.endPrefixMapping("");
        handler.endDocument();
    }

    // ---- drawing ----

    private void draw(DXFEntity entity, String blockColor, int depth) throws SAXException {
        DXFLayer layer = document.getLayer(entity.getLayer());
        if (layer != null && !layer.isVisible())
            return;
        String color = color(entity, layer, blockColor);
        String type = entity.getType();
        AttributesImpl a = new AttributesImpl();
        // Only the listed entity types are drawn in this stub, while the Kabeja SVG generator also
        // draws more, such as SPLINE.
        switch (type) {
            case "LINE":
                add(a, "x1", number(entity.getDouble(10, 0)));
                add(a, "y1", number(entity.getDouble(20, 0)));
                add(a, "x2", number(entity.getDouble(11, 0)));
                add(a, "y2", number(entity.getDouble(21, 0)));
                add(a, "stroke", color);
                element("line", a);
                break;
            case "CIRCLE":
                add(a, "cx", number(entity.getDouble(10, 0)));
                add(a, "cy", number(entity.getDouble(20, 0)));
                add(a, "r", number(entity.getDouble(40, 0)));
                add(a, "stroke", color);
                element("circle", a);
                break;
            case "ARC":
                add(a, "d", arcPath(entity));
                add(a, "stroke", color);
                element("path", a);
                break;
            case "ELLIPSE":
                add(a, "d", ellipsePath(entity));
                add(a, "stroke", color);
                element("path", a);
                break;
            case "LWPOLYLINE":
                add(a, "points", points(entity.getAll(10), entity.getAll(20)));
                add(a, "stroke", color);
                element((entity.getInt(70, 0) & 1) != 0 ? "polygon" : "polyline", a);
                break;
            case "POLYLINE":
                add(a, "points", vertexPoints(entity.getVertices()));
                add(a, "stroke", color);
                element((entity.getInt(70, 0) & 1) != 0 ? "polygon" : "polyline", a);
                break;
            case "SOLID":
            case "TRACE":
                add(a, "points", number(entity.getDouble(10, 0)) + "," + number(entity.getDouble(20, 0)) + " "
                        + number(entity.getDouble(11, 0)) + "," + number(entity.getDouble(21, 0)) + " "
                        + number(entity.getDouble(13, entity.getDouble(12, 0))) + "," + number(entity.getDouble(23, entity.getDouble(22, 0))) + " "
                        + number(entity.getDouble(12, 0)) + "," + number(entity.getDouble(22, 0)));
                add(a, "fill", color);
                add(a, "stroke", "none");
                element("polygon", a);
                break;
            case "POINT":
                add(a, "cx", number(entity.getDouble(10, 0)));
                add(a, "cy", number(entity.getDouble(20, 0)));
                add(a, "r", number(Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1]) / 1000));
                add(a, "fill", color);
                element("circle", a);
                break;
            case "TEXT":
            case "ATTRIB":
                drawText(entity, text(entity.getString(1)), color, false);
                break;
            case "MTEXT":
                drawText(entity, mtext(entity), color, true);
                break;
            case "INSERT":
                drawInsert(entity, color, depth);
                break;
            default:
                // entity types without a drawing here (hatches, dimensions, images) are left out
        }
    }

    private void drawInsert(DXFEntity insert, String color, int depth) throws SAXException {
        DXFBlock block = document.getBlock(insert.getString(2) == null ? "" : insert.getString(2));
        if (block == null || depth >= MAX_BLOCK_DEPTH)
            return;
        AttributesImpl a = new AttributesImpl();
        add(a, "transform", "translate(" + number(insert.getDouble(10, 0)) + "," + number(insert.getDouble(20, 0)) + ")"
                + " rotate(" + number(insert.getDouble(50, 0)) + ")"
                + " scale(" + number(insert.getDouble(41, 1)) + "," + number(insert.getDouble(42, 1)) + ")"
                + " translate(" + number(-block.getBaseX()) + "," + number(-block.getBaseY()) + ")");
        start("g", a);
        for (DXFEntity entity : block.getEntities())
            draw(entity, color, depth + 1);
        end("g");
    }

    private void drawText(DXFEntity entity, String text, String color, boolean multiline) throws SAXException {
        if (text.isEmpty())
            return;
        double height = entity.getDouble(40, 1);
        double x = entity.getDouble(10, 0);
        double y = entity.getDouble(20, 0);
        String anchor = "start";
        if (!multiline) {
            int horizontal = entity.getInt(72, 0);
            if (horizontal != 0 || entity.getInt(73, 0) != 0) {
                x = entity.getDouble(11, x);
                y = entity.getDouble(21, y);
            }
            anchor = horizontal == 1 || horizontal == 4 ? "middle" : horizontal == 2 ? "end" : "start";
        } else {
            int attachment = entity.getInt(71, 1);
            int column = (attachment - 1) % 3;
            anchor = column == 1 ? "middle" : column == 2 ? "end" : "start";
            y -= height;
        }
        double rotation = entity.getDouble(50, 0);
        AttributesImpl a = new AttributesImpl();
        add(a, "transform", "translate(" + number(x) + "," + number(y) + ") scale(1,-1) rotate(" + number(-rotation) + ")");
        add(a, "font-size", number(height));
        add(a, "font-family", "sans-serif");
        add(a, "text-anchor", anchor);
        add(a, "fill", color);
        add(a, "stroke", "none");
        start("text", a);
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            AttributesImpl span = new AttributesImpl();
            add(span, "x", "0");
            add(span, "dy", i == 0 ? "0" : number(height * 1.25));
            start("tspan", span);
            characters(lines[i]);
            end("tspan");
        }
        end("text");
    }

    // ---- geometry ----

    private String arcPath(DXFEntity entity) {
        double cx = entity.getDouble(10, 0);
        double cy = entity.getDouble(20, 0);
        double r = entity.getDouble(40, 0);
        double start = Math.toRadians(entity.getDouble(50, 0));
        double endAngle = Math.toRadians(entity.getDouble(51, 360));
        double sweep = endAngle - start;
        while (sweep <= 0)
            sweep += 2 * Math.PI;
        double x1 = cx + r * Math.cos(start);
        double y1 = cy + r * Math.sin(start);
        double x2 = cx + r * Math.cos(start + sweep);
        double y2 = cy + r * Math.sin(start + sweep);
        return "M " + number(x1) + " " + number(y1) + " A " + number(r) + " " + number(r) + " 0 "
                + (sweep > Math.PI ? 1 : 0) + " 1 " + number(x2) + " " + number(y2);
    }

    private String ellipsePath(DXFEntity entity) {
        double cx = entity.getDouble(10, 0);
        double cy = entity.getDouble(20, 0);
        double mx = entity.getDouble(11, 1);
        double my = entity.getDouble(21, 0);
        double ratio = entity.getDouble(40, 1);
        double start = entity.getDouble(41, 0);
        double end = entity.getDouble(42, 2 * Math.PI);
        while (end <= start)
            end += 2 * Math.PI;
        int steps = 72;
        StringBuilder d = new StringBuilder();
        for (int i = 0; i <= steps; i++) {
            double t = start + (end - start) * i / steps;
            double u = Math.cos(t);
            double v = Math.sin(t) * ratio;
            double x = cx + u * mx - v * my;
            double y = cy + u * my + v * mx;
            d.append(i == 0 ? "M " : " L ").append(number(x)).append(' ').append(number(y));
        }
        return d.toString();
    }

    private String points(List<String> xs, List<String> ys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(xs.size(), ys.size()); i++) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(number(parse(xs.get(i)))).append(',').append(number(parse(ys.get(i))));
        }
        return sb.toString();
    }

    private String vertexPoints(List<DXFEntity> vertices) {
        StringBuilder sb = new StringBuilder();
        for (DXFEntity vertex : vertices) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(number(vertex.getDouble(10, 0))).append(',').append(number(vertex.getDouble(20, 0)));
        }
        return sb.toString();
    }

    /**
     * Grows the bounds by the points of an entity, as placed by the given insert transform.
     */
    private void extend(DXFEntity entity, double ox, double oy, double sx, double sy, double rotation, int depth) {
        DXFLayer layer = document.getLayer(entity.getLayer());
        if (layer != null && !layer.isVisible())
            return;
        String type = entity.getType();
        if ("INSERT".equals(type)) {
            DXFBlock block = document.getBlock(entity.getString(2) == null ? "" : entity.getString(2));
            if (block == null || depth >= MAX_BLOCK_DEPTH)
                return;
            double[] p = place(entity.getDouble(10, 0), entity.getDouble(20, 0), ox, oy, sx, sy, rotation);
            for (DXFEntity child : block.getEntities()) {
                DXFEntity shifted = child;
                extendBlockChild(shifted, block, p[0], p[1], sx * entity.getDouble(41, 1), sy * entity.getDouble(42, 1),
                        rotation + entity.getDouble(50, 0), depth + 1);
            }
            return;
        }
        double radius = "CIRCLE".equals(type) || "ARC".equals(type) ? entity.getDouble(40, 0) : 0;
        List<String> xs = entity.getAll(10);
        List<String> ys = entity.getAll(20);
        for (int i = 0; i < Math.min(xs.size(), ys.size()); i++)
            include(place(parse(xs.get(i)), parse(ys.get(i)), ox, oy, sx, sy, rotation), radius * Math.max(Math.abs(sx), Math.abs(sy)));
        for (DXFEntity vertex : entity.getVertices())
            include(place(vertex.getDouble(10, 0), vertex.getDouble(20, 0), ox, oy, sx, sy, rotation), 0);
        if (entity.getString(11) != null && !"ELLIPSE".equals(type))
            include(place(entity.getDouble(11, 0), entity.getDouble(21, 0), ox, oy, sx, sy, rotation), 0);
    }

    private void extendBlockChild(DXFEntity child, DXFBlock block, double ox, double oy, double sx, double sy, double rotation, int depth) {
        double[] origin = place(-block.getBaseX(), -block.getBaseY(), ox, oy, sx, sy, rotation);
        extend(child, origin[0], origin[1], sx, sy, rotation, depth);
    }

    private static double[] place(double x, double y, double ox, double oy, double sx, double sy, double rotation) {
        double r = Math.toRadians(rotation);
        double px = x * sx;
        double py = y * sy;
        return new double[]{ox + px * Math.cos(r) - py * Math.sin(r), oy + px * Math.sin(r) + py * Math.cos(r)};
    }

    private void include(double[] point, double radius) {
        bounds[0] = Math.min(bounds[0], point[0] - radius);
        bounds[1] = Math.min(bounds[1], point[1] - radius);
        bounds[2] = Math.max(bounds[2], point[0] + radius);
        bounds[3] = Math.max(bounds[3], point[1] + radius);
    }

    // ---- colours and text ----

    private static String color(DXFEntity entity, DXFLayer layer, String blockColor) {
        int index = entity.getInt(62, 256);
        if (index == 0 && blockColor != null)
            return blockColor;
        if (index == 256 || index == 0)
            index = layer == null ? 7 : Math.abs(layer.getColor());
        // Only indices 1 to 6, 8 and 9 get a colour of their own in this stub, and every other
        // index, 7 included, becomes black, whereas Kabeja maps the full 256-entry AutoCAD colour
        // index table.
        switch (index) {
            case 1: return "rgb(255,0,0)";
            case 2: return "rgb(255,255,0)";
            case 3: return "rgb(0,255,0)";
            case 4: return "rgb(0,255,255)";
            case 5: return "rgb(0,0,255)";
            case 6: return "rgb(255,0,255)";
            case 8: return "rgb(128,128,128)";
            case 9: return "rgb(192,192,192)";
            default: return "rgb(0,0,0)";
        }
    }

    /** TEXT values: %%d degree, %%p plus/minus, %%c diameter, %%u/%%o underline/overline toggles dropped. */
    private static String text(String value) {
        if (value == null)
            return "";
        return value.replace("%%d", "\u00b0").replace("%%D", "\u00b0").replace("%%p", "\u00b1").replace("%%P", "\u00b1")
                .replace("%%c", "\u2205").replace("%%C", "\u2205").replace("%%u", "").replace("%%U", "")
                .replace("%%o", "").replace("%%O", "").replace("%%%", "%");
    }

    /** MTEXT: the text of codes 3 then 1, with paragraph breaks kept and formatting codes removed. */
    private static String mtext(DXFEntity entity) {
        StringBuilder raw = new StringBuilder();
        for (String part : entity.getAll(3))
            raw.append(part);
        if (entity.getString(1) != null)
            raw.append(entity.getString(1));
        String s = raw.toString().replace("\\P", "\n").replace("\\~", " ");
        s = s.replaceAll("\\\\[ACcFfHhQTWp][^;]*;", "").replaceAll("\\\\[LlOoKk]", "");
        s = s.replaceAll("\\\\S([^^;]*)\\^([^;]*);", "$1/$2").replace("{", "").replace("}", "").replace("\\\\", "\\");
        return text(s);
    }

    // ---- SAX helpers ----

    private static double parse(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String number(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            return Long.toString((long) value);
        return String.format(Locale.ROOT, "%.6f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static void add(AttributesImpl attributes, String name, String value) {
        attributes.addAttribute("", name, name, "CDATA", value);
    }

    private void start(String name, AttributesImpl attributes) throws SAXException {
        handler.startElement(SVG_NAMESPACE, name, name, attributes);
    }

    private void end(String name) throws SAXException {
        handler.endElement(SVG_NAMESPACE, name, name);
    }

    private void element(String name, AttributesImpl attributes) throws SAXException {
        start(name, attributes);
        end(name);
    }

    private void characters(String text) throws SAXException {
        char[] chars = text.toCharArray();
        handler.characters(chars, 0, chars.length);
    }
}
