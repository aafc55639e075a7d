/* Stand-in for the commercial JIDE class com.jidesoft.pane.event.CollapsiblePaneEvent: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.pane.event;

import java.util.EventObject;

/**
 * The event given to a {@link CollapsiblePaneListener}; its source is the pane.
 */
public class CollapsiblePaneEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public CollapsiblePaneEvent(Object source) {
        super(source);
    }
}
