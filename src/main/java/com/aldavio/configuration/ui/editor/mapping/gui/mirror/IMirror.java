package com.aldavio.configuration.ui.editor.mapping.gui.mirror;

import javax.swing.JComponent;

/**
 * Abstraction for a mirror that tracks the changes of its source component
 * and passes them on to registered listeners. This provides the common
 * interface for the client code that needs to listen on the changes to this
 * component
 * 
 * @param <T> - type of the source component
 */
public interface IMirror<T extends JComponent> {

	public abstract void setSource(T source);

	public abstract T getSource();

	public abstract String getKey();

	public abstract void addListener(MirrorEventListener listener);

	public abstract void removeListener(MirrorEventListener listener);

	/**
	 * Listener interface for mirror updates
	 */
	public interface MirrorEventListener {
	
		/**
		 * key and upated identify the mirror that changed, and object is its new value.
		 * AbstractMirror calls this on the event dispatch thread.
		 */
		public void mirrorUpdated(String key, IMirror upated, Object object);
	}
}
