/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.PropertyPane: a small working replacement built on Swing.
 * A PropertyTable in a scroll pane, with a toolbar on top (categorized / alphabetical order, description on/off) and a
 * description area below that shows the name and description of the selected row.
 * A change made with the toolbar is announced as a PropertyChange event of the toolbar ("order" or "showDescription"),
 * so that callers can keep the choice. The order is applied to the PropertyTableModel under the table, again whenever
 * the table gets another one.
 */
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Holds the chosen order in the pane and pushes it onto whichever PropertyTableModel the table
 * currently exposes: once at construction, again when the table fires a "model" change (after
 * moving the table-model listener to the new model), and, deferred with invokeLater, after a
 * table-model event that reveals a PropertyTableModel other than the one last ordered. Each
 * selection change rebuilds the description title and text from the selected row's Property,
 * blanking both when no Property is selected.
 */
public class PropertyPane extends JPanel {

    private static final long serialVersionUID = 1L;

    private final PropertyTable _table;

    private final JToolBar _toolBar = new JToolBar();

    private final JScrollPane _scrollPane;

    private final JToggleButton _categorizedButton = new JToggleButton("Categories");

    private final JToggleButton _sortedButton = new JToggleButton("A-Z");

    private final JToggleButton _descriptionButton = new JToggleButton("Description");

    private final JPanel _descriptionPanel = new JPanel(new BorderLayout());

    private final JLabel _descriptionTitle = new JLabel();

    private final JTextArea _descriptionText = new JTextArea(3, 20);

    private int _order = PropertyTableModel.ORDER_CATEGORIZED;

    private boolean _showDescription = true;

    /** The model the order was last applied to, and the table model listened to for a replaced one. */
    private PropertyTableModel<?> _orderedModel;

    private TableModel _listenedModel;

    private final TableModelListener _modelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            applyOrderLater();
        }
    };

    public PropertyPane(PropertyTable table) {
        super(new BorderLayout());
        _table = table;

        _toolBar.setFloatable(false);
        _categorizedButton.setToolTipText("Categorized");
        _sortedButton.setToolTipText("Alphabetical");
        _descriptionButton.setToolTipText("Show description");
        ButtonGroup order = new ButtonGroup();
        order.add(_categorizedButton);
        order.add(_sortedButton);
        _categorizedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setOrder(PropertyTableModel.ORDER_CATEGORIZED);
            }
        });
        _sortedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setOrder(PropertyTableModel.ORDER_SORTED);
            }
        });
        _descriptionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setShowDescription(_descriptionButton.isSelected());
            }
        });
        _toolBar.add(_categorizedButton);
        _toolBar.add(_sortedButton);
        _toolBar.addSeparator();
        _toolBar.add(_descriptionButton);

        _scrollPane = new JScrollPane(table);

        _descriptionTitle.setFont(_descriptionTitle.getFont().deriveFont(Font.BOLD));
        _descriptionText.setEditable(false);
        _descriptionText.setLineWrap(true);
        _descriptionText.setWrapStyleWord(true);
        _descriptionText.setOpaque(false);
        _descriptionPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        _descriptionPanel.add(_descriptionTitle, BorderLayout.NORTH);
        _descriptionPanel.add(_descriptionText, BorderLayout.CENTER);
        _descriptionPanel.setPreferredSize(new Dimension(100, 70));

        add(_toolBar, BorderLayout.NORTH);
        add(_scrollPane, BorderLayout.CENTER);
        add(_descriptionPanel, BorderLayout.SOUTH);

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateDescription();
            }
        });
        table.addPropertyChangeListener("model", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                listenToModel();
                applyOrder();
            }
        });
        listenToModel();
        updateButtons();
        applyOrder();
    }

    public PropertyTable getPropertyTable() {
        return _table;
    }

    /** The toolbar; callers may add their own buttons to it. */
    public JToolBar getToolBar() {
        return _toolBar;
    }

    public JScrollPane getScrollPane() {
        return _scrollPane;
    }

    /** 0: by category, 1: alphabetical, 2: as listed. */
    public int getOrder() {
        return _order;
    }

    public void setOrder(int order) {
        _order = order;
        updateButtons();
        applyOrder();
        _toolBar.putClientProperty("order", Integer.valueOf(order));
    }

    public boolean isShowDescription() {
        return _showDescription;
    }

    public void setShowDescription(boolean showDescription) {
        _showDescription = showDescription;
        _descriptionPanel.setVisible(showDescription);
        updateButtons();
        revalidate();
        _toolBar.putClientProperty("showDescription", Boolean.valueOf(showDescription));
    }

    public void setShowToolBar(boolean showToolBar) {
        _toolBar.setVisible(showToolBar);
        revalidate();
    }

    private void updateButtons() {
        _categorizedButton.setSelected(_order == PropertyTableModel.ORDER_CATEGORIZED);
        _sortedButton.setSelected(_order == PropertyTableModel.ORDER_SORTED);
        _descriptionButton.setSelected(_showDescription);
    }

    private void listenToModel() {
        if (_listenedModel != null) {
            _listenedModel.removeTableModelListener(_modelListener);
        }
        _listenedModel = _table.getModel();
        if (_listenedModel != null) {
            _listenedModel.addTableModelListener(_modelListener);
        }
    }

    /** The PropertyTableModel under the table may be replaced without a new table model; checked after the event. */
    private void applyOrderLater() {
        if (_table.getPropertyTableModel() != _orderedModel) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    applyOrder();
                }
            });
        }
    }

    private void applyOrder() {
        PropertyTableModel<?> model = _table.getPropertyTableModel();
        _orderedModel = model;
        if (model != null && model.getOrder() != _order) {
            model.setOrder(_order);
        }
    }

    private void updateDescription() {
        int row = _table.getSelectedRow();
        Property property = row < 0 ? null : _table.getPropertyAtRow(row);
        _descriptionTitle.setText(property == null ? " " : property.getDisplayName());
        String description = property == null ? null : property.getDescription();
        _descriptionText.setText(description == null ? "" : description);
        _descriptionText.setCaretPosition(0);
    }
}
