/* Stand-in for the commercial JIDE class com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.tooltip.shapes;

import com.jidesoft.tooltip.BalloonShape;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.SwingConstants;

/**
 * A rounded rectangle with a triangular arrow.
 * <ul>
 * <li>position: on which side of the arrow's tip the body lies ({@link SwingConstants#TOP}, LEFT, BOTTOM or
 * RIGHT); the arrow is on the opposite edge of the body.</li>
 * <li>vertexPosition: where along that edge the tip lies, from 0 (start) to 1 (end).</li>
 * <li>arrowRightRatio: the share of the arrow's base that lies after the tip along the edge.</li>
 * <li>cornerSize: the diameter of the rounded corners.</li>
 * <li>balloonSizeRatio: the body's share of a 40 pixel band across the arrow edge; the rest is the arrow's
 * depth (kept between 4 and 20 pixels).</li>
 * </ul>
 */
public class RoundedRectangularBalloonShape implements BalloonShape {

    private int position = SwingConstants.BOTTOM;
    private double vertexPosition = 0.25;
    private double arrowRightRatio = 0.5;
    private int cornerSize = 10;
    private double balloonSizeRatio = 0.75;

    public RoundedRectangularBalloonShape() {
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setVertexPosition(double vertexPosition) {
        this.vertexPosition = vertexPosition;
    }

    public void setArrowRightRatio(double arrowRightRatio) {
        this.arrowRightRatio = arrowRightRatio;
    }

    public void setCornerSize(int cornerSize) {
        this.cornerSize = cornerSize;
    }

    public void setBalloonSizeRatio(double balloonSizeRatio) {
        this.balloonSizeRatio = balloonSizeRatio;
    }

    @Override
    public Insets getInsets() {
        int pad = Math.max(4, cornerSize / 2 + 2);
        Insets insets = new Insets(pad, pad, pad, pad);
        int depth = getArrowDepth();
        switch (getArrowSide()) {
        case SwingConstants.TOP:
            insets.top += depth;
            break;
        case SwingConstants.LEFT:
            insets.left += depth;
            break;
        case SwingConstants.RIGHT:
            insets.right += depth;
            break;
        default:
            insets.bottom += depth;
        }
        return insets;
    }

    @Override
    public Shape createShape(Dimension size) {
        int depth = getArrowDepth();
        int side = getArrowSide();
        Rectangle body = getBody(size, side, depth);
        Area area = new Area(new RoundRectangle2D.Double(body.x, body.y, body.width - 1, body.height - 1, cornerSize, cornerSize));

        int length = isHorizontal(side) ? size.width : size.height;
        int tip = getTip(length);
        int low = cornerSize / 2;
        int high = Math.max(low, length - 1 - cornerSize / 2);
        int start = Math.max(low, Math.min(high, tip - (int) Math.round((1 - arrowRightRatio) * 2 * depth)));
        int end = Math.max(low, Math.min(high, tip + (int) Math.round(arrowRightRatio * 2 * depth)));

        Polygon arrow = new Polygon();
        switch (side) {
        case SwingConstants.TOP:
            arrow.addPoint(start, body.y + 1);
            arrow.addPoint(tip, 0);
            arrow.addPoint(end, body.y + 1);
            break;
        case SwingConstants.LEFT:
            arrow.addPoint(body.x + 1, start);
            arrow.addPoint(0, tip);
            arrow.addPoint(body.x + 1, end);
            break;
        case SwingConstants.RIGHT:
            arrow.addPoint(body.x + body.width - 2, start);
            arrow.addPoint(size.width - 1, tip);
            arrow.addPoint(body.x + body.width - 2, end);
            break;
        default:
            arrow.addPoint(start, body.y + body.height - 2);
            arrow.addPoint(tip, size.height - 1);
            arrow.addPoint(end, body.y + body.height - 2);
        }
        area.add(new Area(arrow));
        return area;
    }

    @Override
    public Point getVertex(Dimension size) {
        int side = getArrowSide();
        switch (side) {
        case SwingConstants.TOP:
            return new Point(getTip(size.width), 0);
        case SwingConstants.LEFT:
            return new Point(0, getTip(size.height));
        case SwingConstants.RIGHT:
            return new Point(size.width - 1, getTip(size.height));
        default:
            return new Point(getTip(size.width), size.height - 1);
        }
    }

    /** The body lies on the position side of the tip, so the arrow is on the opposite edge. */
    private int getArrowSide() {
        switch (position) {
        case SwingConstants.TOP:
            return SwingConstants.BOTTOM;
        case SwingConstants.LEFT:
            return SwingConstants.RIGHT;
        case SwingConstants.RIGHT:
            return SwingConstants.LEFT;
        default:
            return SwingConstants.TOP;
        }
    }

    private int getArrowDepth() {
        return (int) Math.max(4, Math.min(20, Math.round(40 * (1 - balloonSizeRatio))));
    }

    private int getTip(int length) {
        double ratio = Math.max(0, Math.min(1, vertexPosition));
        return (int) Math.round(ratio * (length - 1));
    }

    private static boolean isHorizontal(int side) {
        return side == SwingConstants.TOP || side == SwingConstants.BOTTOM;
    }

    private static Rectangle getBody(Dimension size, int side, int depth) {
        Rectangle body = new Rectangle(0, 0, size.width, size.height);
        switch (side) {
        case SwingConstants.TOP:
            body.y += depth;
            body.height -= depth;
            break;
        case SwingConstants.LEFT:
            body.x += depth;
            body.width -= depth;
            break;
        case SwingConstants.RIGHT:
            body.width -= depth;
            break;
        default:
            body.height -= depth;
        }
        return body;
    }
}
