/* Stand-in for the host trading client's multi-monitor helper,
 * com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities: centres windows on the right monitor, with plain AWT. */
package com.indigo.neuron.gui.multimonitor;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

public class MultiMonitorUtilities {

    private MultiMonitorUtilities() {
    }

    /**
     * Centres the component. A window is centred on the usable area of the monitor its owner is on, or else
     * the monitor under the mouse pointer; any other component is centred inside its parent.
     */
    public static void centerComponent(Component component) {
        if (component == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        Rectangle area;
        if (component instanceof Window) {
            area = usableBounds(screenFor((Window) component));
        } else if (component.getParent() != null) {
            area = new Rectangle(component.getParent().getSize());
        } else {
            return;
        }
        int x = area.x + (area.width - component.getWidth()) / 2;
        int y = area.y + (area.height - component.getHeight()) / 2;
        component.setLocation(Math.max(area.x, x), Math.max(area.y, y));
    }

    private static GraphicsConfiguration screenFor(Window window) {
        Window owner = window.getOwner();
        if (owner != null && owner.isShowing()) {
            return owner.getGraphicsConfiguration();
        }
        PointerInfo pointer = MouseInfo.getPointerInfo();
        if (pointer != null) {
            return pointer.getDevice().getDefaultConfiguration();
        }
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        return device.getDefaultConfiguration();
    }

    private static Rectangle usableBounds(GraphicsConfiguration screen) {
        Rectangle bounds = screen.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(screen);
        return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
    }
}
