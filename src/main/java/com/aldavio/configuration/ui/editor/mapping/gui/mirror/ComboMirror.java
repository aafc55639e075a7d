package com.aldavio.configuration.ui.editor.mapping.gui.mirror;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A mirror that updates its listeners based on combo box actions
 *
 */
public class ComboMirror extends AbstractMirror<JComboBox>  implements ActionListener{

	/**
	 * @param key - Key that forms the unique id of this mirror component
	 * @param source - combo source whose actions are listened to
	 */
	public ComboMirror(String key, JComboBox source) {
		super(key, source);
	}

	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.editor.mapping.gui.mirror.AbstractMirror#addSourceChangeListener()
	 */
	@Override
	public void addSourceChangeListener() {
		// source is already set by the superclass constructor when this hook runs.
		this.source.addActionListener(this);
	}

	@Override
	public void removeSourceChangeListener(JComboBox oldSource) {
		oldSource.removeActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// This fires on every combo action, including reselecting the current item. The value is
		// null when nothing is selected.
		super.updateListeners(source.getSelectedItem());
	}

	/**
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		// The demo UI is built on the event dispatch thread.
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
		JFrame frame = new JFrame("ComboMirror");
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(1,0,10,0));

		final JComboBox source = new JComboBox(new String [] {"SINGLE", "MULTIPLE"});
		final JLabel target = new JLabel();
		final IMirror tMirror = new ComboMirror("key", source);
		tMirror.addListener(new MirrorEventListener() {
			@Override
			public void mirrorUpdated(String key, IMirror source, Object newValue) {
				// The cast holds because every item in this demo is a String.
				target.setText((String)newValue);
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
