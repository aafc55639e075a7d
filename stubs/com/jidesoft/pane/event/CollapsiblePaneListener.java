/* Stand-in for the commercial JIDE class com.jidesoft.pane.event.CollapsiblePaneListener: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.pane.event;

import java.util.EventListener;

/**
 * Told before and after a collapsible pane collapses or expands.
 */
public interface CollapsiblePaneListener extends EventListener {

    void paneExpanding(CollapsiblePaneEvent event);

    void paneExpanded(CollapsiblePaneEvent event);

    void paneCollapsing(CollapsiblePaneEvent event);

    void paneCollapsed(CollapsiblePaneEvent event);
}
