/* Stand-in for the commercial JIDE class com.jidesoft.tooltip.BalloonTip: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.tooltip;

import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.UIManager;

/**
 * A balloon-shaped popup showing a component. {@link #show(Component, int, int)} puts the arrow's tip at the given
 * point of the owner; the balloon hides on {@link #setVisible(boolean) setVisible(false)}, when clicked, or when
 * the mouse leaves the owner.
 */
public class BalloonTip {

    private JComponent content;
    private BalloonShape balloonShape = new RoundedRectangularBalloonShape();
    private Color background = UIManager.getColor("ToolTip.background");
    private Dimension maximumSize;
    private final BalloonPanel panel = new BalloonPanel();

    private Popup popup;
    private Component owner;
    private int ownerX;
    private int ownerY;

    private final MouseListener ownerListener = new MouseAdapter() {
        @Override
        public void mouseExited(MouseEvent e) {
            // a lightweight balloon lies over the owner: entering it is not leaving the owner
            if (owner == null || !owner.contains(e.getPoint())) {
                hide();
            }
        }
    };

    public BalloonTip() {
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                hide();
            }
        });
    }

    public void setContent(JComponent content) {
        this.content = content;
    }

    public void setBalloonShape(BalloonShape balloonShape) {
        this.balloonShape = balloonShape;
    }

    public void setBackground(Color background) {
        this.background = background;
        panel.repaint();
    }

    /** The largest size the balloon may take; larger content is cut to it. */
    public void setSize(Dimension size) {
        maximumSize = size == null ? null : new Dimension(size);
    }

    /** Sizes the balloon to its content and shape. */
    public void packPopup() {
        panel.removeAll();
        if (content != null) {
            panel.add(content, BorderLayout.CENTER);
        }
        Insets insets = balloonShape.getInsets();
        panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        panel.setPreferredSize(null);
        Dimension size = panel.getPreferredSize();
        if (maximumSize != null) {
            size.width = Math.min(size.width, maximumSize.width);
            size.height = Math.min(size.height, maximumSize.height);
        }
        panel.setPreferredSize(size);
        panel.setSize(size);
    }

    /** Shows the balloon with its arrow's tip at (x, y) of the owner. */
    public void show(Component owner, int x, int y) {
        hide();
        if (owner == null || !owner.isShowing()) {
            return;
        }
        packPopup();
        Point vertex = balloonShape.getVertex(panel.getSize());
        Point screen = owner.getLocationOnScreen();
        popup = PopupFactory.getSharedInstance().getPopup(owner, panel, screen.x + x - vertex.x, screen.y + y - vertex.y);
        this.owner = owner;
        ownerX = x;
        ownerY = y;
        owner.addMouseListener(ownerListener);
        popup.show();
    }

    public boolean isVisible() {
        return popup != null;
    }

    /** False hides the balloon; true shows it again where it was last shown. */
    public void setVisible(boolean visible) {
        if (!visible) {
            hide();
        } else if (popup == null && owner != null) {
            show(owner, ownerX, ownerY);
        }
    }

    private void hide() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
        if (owner != null) {
            owner.removeMouseListener(ownerListener);
        }
    }

    /** Paints the balloon outline behind the content. */
    private class BalloonPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        BalloonPanel() {
            super(new BorderLayout());
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Shape shape = balloonShape.createShape(getSize());
                g2.setColor(background != null ? background : Color.WHITE);
                g2.fill(shape);
                g2.setColor(Color.GRAY);
                g2.draw(shape);
            } finally {
                g2.dispose();
            }
        }
    }
}
