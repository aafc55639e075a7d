package com.aldavio.configuration.ui.editor.mapping.gui.mirror;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * Mirror abstract component that tracks source component change and lets you get updates to others
 *
 * @param <T> - type of the source component
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractMirror<T extends JComponent> implements IMirror<T>{

	String key;
	T source;
	List<MirrorEventListener> eventListeners;

	/**
	 * @param key
	 * @param source
	 */
	@SuppressWarnings("unchecked")
	public AbstractMirror(String key, T source) {
		// The list must exist before the subclass hook below runs.
		eventListeners = new ArrayList<MirrorEventListener>();
		this.key =key;
		setSource(source);
		// This overridable hook runs inside the constructor, before subclass fields are
		// initialised. It may rely only on key and source set here.
		addSourceChangeListener();
	}
	public abstract void addSourceChangeListener();

	/**
	 * Detaches this mirror from a source it no longer tracks.
	 * @param oldSource - the source replaced by setSource
	 */
	public abstract void removeSourceChangeListener(T oldSource);

	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror#getKey()
	 */
	@Override
	public String getKey() {
		return key;
	}

	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror#setSource(T)
	 */
	@Override
	public void setSource(T source) {
		// A replaced source is detached and the new one attached. The constructor attaches its
		// first source itself.
		T oldSource = this.source;
		this.source = source;
		if (oldSource != null) {
			removeSourceChangeListener(oldSource);
			addSourceChangeListener();
		}
	}

	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror#getSource()
	 */
	@Override
	public T getSource() {
		return this.source;
	}

	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror#addListener(com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror.MirrorEventListener)
	 */
	@Override
	public void addListener(MirrorEventListener listener) {
		// Duplicates are kept, so a listener added twice is notified twice. remove drops one
		// occurrence.
		this.eventListeners.add(listener);

	}

	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror#removeListener(com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror.MirrorEventListener)
	 */
	@Override
	public void removeListener(MirrorEventListener listener) {
		this.eventListeners.remove(listener);
	}

	/**
	 * Update listener methods. Make it a little loose coupled
	 * @param newValue - new value that needs update
	 */
	protected void updateListeners(final Object newValue){
		// Delivery is posted to the event dispatch thread with the value captured now. Listeners
		// are read when the task runs, and adding or removing one inside mirrorUpdated throws
		// ConcurrentModificationException.
		EventQueue.invokeLater(new Runnable(){
			@Override
			public void run() {
				if(eventListeners== null || eventListeners.size()==0){
					return;
				}
				for(Iterator<MirrorEventListener> iter = eventListeners.iterator(); iter.hasNext();){
					iter.next().mirrorUpdated(key, AbstractMirror.this, newValue);
				}
			}
		});
	}
}
