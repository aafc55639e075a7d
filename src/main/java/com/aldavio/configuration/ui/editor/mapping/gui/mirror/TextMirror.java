/*
 * Relays every change in a JTextField's document to mirror listeners as the field's whole current
 * text. The AbstractMirror constructor stores the source and then calls addSourceChangeListener,
 * which registers this object on the field's document. Each of the three document callbacks passes
 * source.getText() to updateListeners, which delivers it later on the event queue. The main method
 * builds a demo in which a label copies the field.
 */
package com.aldavio.configuration.ui.editor.mapping.gui.mirror;

import java.awt.EventQueue;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A mirror that updates its listeners based on text field changes
 * 
 */
public class TextMirror extends AbstractMirror<JTextField> implements
		DocumentListener {

	/**
	 * 
	 * @param key
	 *            - Key that forms the unique id of this mirror component
	 * @param source
	 *            - text field source whose document changes are listened to
	 */
	public TextMirror(String key, JTextField source) {
		// The super constructor attaches the listener straight away, so a null source throws a
		// NullPointerException here.
		super(key, source);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.aldavio.configuration.ui.editor.mapping.gui.mirror.AbstractMirror
	 * #addSourceChangeListener()
	 */
	@Override
	public void addSourceChangeListener() {
		this.source.getDocument().addDocumentListener(this);
	}

	@Override
	public void removeSourceChangeListener(JTextField oldSource) {
		// setSource calls this on the replaced field before it attaches the new one.
		oldSource.getDocument().removeDocumentListener(this);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		// The full text is sent, not the inserted part: typing "b" after "a" delivers "ab".
		super.updateListeners(source.getText());
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		super.updateListeners(source.getText());
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		// Attribute-only changes also resend the text, so listeners can get an unchanged value.
		super.updateListeners(source.getText());
	}

	/**
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				createAndShowUI();
			}
		});
	}

	/**
	 * Test main
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void createAndShowUI() {
		JFrame frame = new JFrame("TextMirror");
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(1, 0, 10, 0));

		final JTextField source = new JTextField(20);
		final JLabel target = new JLabel();
		final IMirror tMirror = new TextMirror("key", source);
		tMirror.addListener(new MirrorEventListener() {
			@Override
			public void mirrorUpdated(String key, IMirror source,
					Object newValue) {
				// The cast holds because TextMirror always sends a String from getText().
				target.setText((String) newValue);
			}
		});

		mainPanel.add(source);
		mainPanel.add(target);
		frame.getContentPane().add(mainPanel);

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
