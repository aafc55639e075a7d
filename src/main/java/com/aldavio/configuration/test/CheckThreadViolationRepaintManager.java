package com.aldavio.configuration.test;

import com.indigo.utils.Log;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * A debug repaint manager that logs every repaint request made off the event dispatch thread,
 * with the stack of the offending call, and then repaints as usual.
 */
public class CheckThreadViolationRepaintManager extends RepaintManager {

	private static final String CLASS_NAME = CheckThreadViolationRepaintManager.class.getName();

	@Override
	public synchronized void addInvalidComponent(JComponent component) {
		checkThreadViolations(component);
		super.addInvalidComponent(component);
	}

	@Override
	public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
		checkThreadViolations(component);
		super.addDirtyRegion(component, x, y, w, h);
	}

	private void checkThreadViolations(JComponent component) {
		if (SwingUtilities.isEventDispatchThread()) {
			return;
		}
		Exception e = new Exception("Repaint of " + component.getClass().getName() + " off the event dispatch thread");
		Log.error(CLASS_NAME, "checkThreadViolations", e.getMessage(), e);
	}
}
