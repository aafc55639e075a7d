/* Stand-in for the commercial JIDE class com.jidesoft.tree.QuickTreeFilterField: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.tree;

import com.jidesoft.filter.Filter;
import com.jidesoft.swing.LabeledTextField;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A text field that filters a tree model as the user types. {@link #getDisplayTreeModel()} is the filtered view to give to the tree;
 * a node is kept when its text contains the searching text, ignoring case (with * and ? as wildcards when enabled). After each
 * change the tree set with {@link #setTree(JTree)} is expanded, if asked, so the matches show; clearing the text restores the
 * expansion the tree had before filtering began.
 */
public class QuickTreeFilterField extends JPanel {
    private static final long serialVersionUID = 1L;

    private final FilterableTreeModel _displayTreeModel;
    private final LabeledTextField _textField;
    private final boolean _expandAllOnFilter;
    private JTree _tree;
    private String _searchingText = "";
    private boolean _wildcardEnabled;
    private Enumeration<TreePath> _expansionBeforeFiltering;

    public QuickTreeFilterField(TreeModel treeModel) {
        this(treeModel, true);
    }

    /**
     * @param expandAllOnFilter whether the tree is fully expanded after each change of a non-empty searching text
     */
    public QuickTreeFilterField(TreeModel treeModel, boolean expandAllOnFilter) {
        super(new BorderLayout());
        _expandAllOnFilter = expandAllOnFilter;
        _displayTreeModel = new FilterableTreeModel(treeModel);
        _displayTreeModel.addFilter(new Filter<Object>() {
            public boolean isValueFiltered(Object node) {
                return !matches(String.valueOf(node));
            }
        });
        _textField = new LabeledTextField();
        add(_textField, BorderLayout.CENTER);
        _textField.getTextField().getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
        _displayTreeModel.setFiltersApplied(false);
    }

    /** The filtered view of the tree model, to be set on the tree. */
    public FilterableTreeModel getDisplayTreeModel() {
        return _displayTreeModel;
    }

    /** The tree that shows the display model; it is expanded after filtering. */
    public void setTree(JTree tree) {
        _tree = tree;
    }

    public String getSearchingText() {
        return _searchingText;
    }

    public void setHintText(String hintText) {
        _textField.setHintText(hintText);
    }

    public void setWildcardEnabled(boolean wildcardEnabled) {
        _wildcardEnabled = wildcardEnabled;
    }

    public void setHideEmptyParentNode(boolean hideEmptyParentNode) {
        _displayTreeModel.setHideEmptyParentNode(hideEmptyParentNode);
    }

    public void setMatchesLeafNodeOnly(boolean matchesLeafNodeOnly) {
        _displayTreeModel.setMatchesLeafNodeOnly(matchesLeafNodeOnly);
    }

    public void setKeepAllChildren(boolean keepAllChildren) {
        _displayTreeModel.setKeepAllChildren(keepAllChildren);
    }

    private boolean matches(String text) {
        if (_searchingText.length() == 0) {
            return true;
        }
        if (_wildcardEnabled && (_searchingText.indexOf('*') >= 0 || _searchingText.indexOf('?') >= 0)) {
            StringBuilder regex = new StringBuilder();
            for (String part : _searchingText.split("(?=[*?])|(?<=[*?])")) {
                if ("*".equals(part)) {
                    regex.append(".*");
                }
                else if ("?".equals(part)) {
                    regex.append('.');
                }
                else if (part.length() > 0) {
                    regex.append(Pattern.quote(part));
                }
            }
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).find();
        }
        return text.toLowerCase().contains(_searchingText.toLowerCase());
    }

    private void applyFilter() {
        String text = _textField.getTextField().getText();
        boolean wasFiltering = _searchingText.length() > 0;
        _searchingText = text == null ? "" : text;
        boolean filtering = _searchingText.length() > 0;
        if (filtering && !wasFiltering && _tree != null) {
            _expansionBeforeFiltering = TreeUtils.saveExpansionStateByTreePath(_tree);
        }
        _displayTreeModel.setFiltersApplied(filtering);
        _displayTreeModel.refresh();
        if (_tree == null) {
            return;
        }
        if (filtering) {
            if (_expandAllOnFilter) {
                TreeUtils.expandAll(_tree, true);
            }
        }
        else if (_expansionBeforeFiltering != null) {
            TreeUtils.loadExpansionStateByTreePath(_tree, _expansionBeforeFiltering);
            _expansionBeforeFiltering = null;
        }
    }
}
