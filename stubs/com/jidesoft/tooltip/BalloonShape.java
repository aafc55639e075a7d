/* Stand-in for the commercial JIDE class com.jidesoft.tooltip.BalloonShape: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.tooltip;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;

/**
 * The outline of a {@link BalloonTip}: a body with an arrow whose tip (the vertex) points at the anchor.
 */
public interface BalloonShape {

    /** The room to leave around the content, including the arrow's side. */
    Insets getInsets();

    /** The outline of a balloon of the given total size. */
    Shape createShape(Dimension size);

    /** The arrow's tip within a balloon of the given total size. */
    Point getVertex(Dimension size);
}
