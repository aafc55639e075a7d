/* Stand-in for the commercial JIDE class com.jidesoft.pane.CollapsiblePane: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.pane;

import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.pane.event.CollapsiblePaneListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A titled pane whose title bar collapses (hides) and expands (shows) its content. Listeners are told before and
 * after each change.
 */
public class CollapsiblePane extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JButton titleBar;
    private Container contentPane = new JPanel();
    private boolean collapsed;
    private boolean collapsible = true;
    private boolean emphasized;
    private boolean autoExpandOnDragover;
    private DropTarget dropTarget;

    public CollapsiblePane(String title) {
        super(new BorderLayout());
        titleBar = new JButton(title);
        titleBar.setHorizontalAlignment(SwingConstants.LEADING);
        titleBar.setFocusPainted(false);
        titleBar.setContentAreaFilled(false);
        titleBar.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
        titleBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        titleBar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                collapse(!collapsed);
            }
        });
        add(titleBar, BorderLayout.NORTH);
        add(contentPane, BorderLayout.CENTER);
        setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")));
        updateTitleBar();
    }

    public Container getContentPane() {
        return contentPane;
    }

    /** Replaces the content shown under the title bar. */
    public void setContentPane(Container content) {
        remove(contentPane);
        contentPane = content;
        contentPane.setVisible(!collapsed);
        add(contentPane, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Collapses (true) or expands (false) the pane. A pane that is not collapsible stays expanded.
     */
    public void collapse(boolean collapse) {
        if (collapse == collapsed || (collapse && !collapsible)) {
            return;
        }
        CollapsiblePaneEvent event = new CollapsiblePaneEvent(this);
        for (CollapsiblePaneListener l : getListeners(CollapsiblePaneListener.class)) {
            if (collapse) {
                l.paneCollapsing(event);
            } else {
                l.paneExpanding(event);
            }
        }
        collapsed = collapse;
        contentPane.setVisible(!collapse);
        updateTitleBar();
        revalidate();
        repaint();
        for (CollapsiblePaneListener l : getListeners(CollapsiblePaneListener.class)) {
            if (collapse) {
                l.paneCollapsed(event);
            } else {
                l.paneExpanded(event);
            }
        }
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    /** A pane that is not collapsible is expanded and its title bar does nothing. */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (!collapsible) {
            collapse(false);
        }
        titleBar.setCursor(Cursor.getPredefinedCursor(collapsible ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        updateTitleBar();
    }

    public boolean isEmphasized() {
        return emphasized;
    }

    /** An emphasized pane has a highlighted, bold title bar. */
    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
        updateTitleBar();
    }

    public boolean isAutoExpandOnDragover() {
        return autoExpandOnDragover;
    }

    /** When true, dragging something over the title bar of a collapsed pane expands it. */
    public void setAutoExpandOnDragover(boolean autoExpandOnDragover) {
        this.autoExpandOnDragover = autoExpandOnDragover;
        if (autoExpandOnDragover && dropTarget == null && !GraphicsEnvironment.isHeadless()) {
            dropTarget = new DropTarget(titleBar, DnDConstants.ACTION_NONE, new DropTargetAdapter() {
                @Override
                public void dragEnter(DropTargetDragEvent e) {
                    if (CollapsiblePane.this.autoExpandOnDragover && collapsed) {
                        collapse(false);
                    }
                    e.rejectDrag();
                }

                @Override
                public void drop(DropTargetDropEvent e) {
                    e.rejectDrop();
                }
            });
        }
    }

    public void addCollapsiblePaneListener(CollapsiblePaneListener listener) {
        listenerList.add(CollapsiblePaneListener.class, listener);
    }

    public void removeCollapsiblePaneListener(CollapsiblePaneListener listener) {
        listenerList.remove(CollapsiblePaneListener.class, listener);
    }

    /** In a vertical box the pane keeps its preferred height, so a collapsed pane shrinks to its title bar. */
    @Override
    public Dimension getMaximumSize() {
        if (isMaximumSizeSet()) {
            return super.getMaximumSize();
        }
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    private void updateTitleBar() {
        titleBar.setIcon(collapsible ? UIManager.getIcon(collapsed ? "Tree.collapsedIcon" : "Tree.expandedIcon") : null);
        titleBar.setOpaque(emphasized);
        titleBar.setBackground(emphasized ? UIManager.getColor("List.selectionBackground") : null);
        titleBar.setForeground(emphasized ? UIManager.getColor("List.selectionForeground") : UIManager.getColor("Button.foreground"));
        Font font = UIManager.getFont("Button.font");
        if (font != null) {
            titleBar.setFont(emphasized ? font.deriveFont(Font.BOLD) : font);
        }
    }
}
