/*
 * Builds a Swing panel that loads delimiter-separated text into the mapping grid and also hosts
 * the CSV export button. Load maps the selected delimiter label to a character, reads the chosen
 * file into non-empty lines that must each contain that character, and passes the lines and
 * delimiter to every registered IFileLoadListener. appendGridData then turns such lines into
 * GridData rows: updateMetaData refreshes the column keys and types, flattenFileData merges lines
 * sharing a first field, and makeRow and split map the pieces onto columns in metadata order. The
 * delimiter field is shared state, set on each load and read by convertToString.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.utils.Log;
import com.indigo.utils.StringUtils;
import com.indigo.utils.gui.ButtonUtil;
import com.indigo.utils.gui.ImageLoader;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.library.ui.UIUtils;

import configdescriptor.CustomMapping;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel to Load Mapping Data from a file...
 */

public class FileLoaderPanel extends JPanel {
    static String LOAD_BUTTON_NAME = "Load"; // Add to CustomMappingConsatnts if other custom editors need it.
    /**
     * These are the combo box labels. getDelimiter maps each label to its character, and
     * WrongFileFormatException maps the character back to the label.
     */
    static String COMMA = "Comma { , }";
    static String PIPE = "Pipe { | }";
    static String SEMI_COLON = "Semicolon { ; }";
    static String COLON = "Colon { : }";
    static String TILDE = "Tilde { ~ } ";

    DataGridTable table;
    DataGridModel model;

    /**
     * Column metadata keys in metadata order; piece i of a split line fills the column at
     * columnKeys index i.
     */
    List<String> columnKeys = new ArrayList<String>();
    Map<String, Class> colClassMap = new HashMap<String, Class>(); // store column Class
    JButton loadButton;
    JButton exportCsvButton;

    ActionListener loadButtonListener;
    String[] delimiterOptions = { COMMA, PIPE, COLON, SEMI_COLON, TILDE };
    JComboBox delimiterSelector;
    /**
     * A single chooser is kept for the panel, so each open dialog starts in the directory last
     * used.
     */
    JFileChooser chooser = new JFileChooser();

    JButton fileChooserButton;
    File file;
    JTextField fileField;

    /**
     * Lines from the last successful load, as handed to the listeners.
     */
    List<String> linesInFile;
    /**
     * The panel's current delimiter character, which is a comma until a load replaces it.
     * convertToString reads this field instead of taking a parameter.
     */
    String delimiter = getDelimiter(COMMA);
    List<IFileLoadListener> listeners = new ArrayList<IFileLoadListener>();

    /**
     * The constructor replaces this with the metadata's setting. When it is false, flattenFileData
     * returns its input unchanged.
     */
    boolean flattenFileData = true;

    public FileLoaderPanel(final MetaData meta, final IFileLoadListener fileLoadListener,
            final DataGridTable table, final DataGridModel model) {
        this.table = table;
        this.model = model;
        this.listeners.add(fileLoadListener);
        this.flattenFileData = meta.isFlattenFileData();

        this.loadButton = getLoadButton();

        this.fileField = getFilePathField();

        this.delimiterSelector = new JComboBox(this.delimiterOptions);
        this.delimiterSelector.setPreferredSize(new Dimension(250, 20));

        this.fileChooserButton = getFileChooserButton();

        JLabel fileSelectLabel = new JLabel("Load Data from File : ");
        JLabel delimiterLabel = new JLabel("     Delimiter : ");
        delimiterLabel.setAlignmentX(4.0F);

        GridBagConstraints c0 = new GridBagConstraints();
        JPanel chooserPanel = new JPanel(new GridBagLayout());
        chooserPanel.add(fileSelectLabel, c0);
        c0.gridx = 2;
        chooserPanel.add(this.fileField, c0);
        c0.gridx = 3;
        c0.insets = new Insets(5, 5, 5, 5);
        chooserPanel.add(this.fileChooserButton, c0);

        JPanel delimiterPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();
        delimiterPanel.add(delimiterLabel, c1);
        c1.gridx = 2;
        delimiterPanel.add(this.delimiterSelector, c1);

        JPanel loadPanel = new JPanel(new GridLayout(1, 2));

        loadPanel.add(this.loadButton);
        // The export action shares this panel's table and model, so it exports the rows selected
        // in the same grid.
        this.exportCsvButton = new JButton(new ExportMappingDataToCsv(this.table, this.model));
        ButtonUtil.makeThin(this.exportCsvButton);
        loadPanel.add(this.exportCsvButton);

        this.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        this.add(chooserPanel, c);
        c.gridx = 2;
        this.add(delimiterPanel, c);

        c.gridx = 3;
        this.add(loadPanel, c);

        // Runs last so that columnKeys and colClassMap match the metadata the panel was built
        // with.
        updateMetaData(meta);

    }

    private JButton getFileChooserButton() {
        JButton chooserButton = new JButton();
        chooserButton.setIcon(ImageLoader.loadAsIcon(ConfigConstants.ICON_NAME.BRANCH_VIEW.toString()));
        chooserButton.addActionListener(new FileChooserListener());
        chooserButton.setToolTipText(CustomMappingConsatnts.FILE_CHOOSER_BUTTION_TOOL_TIP);
        chooserButton.setMargin(new Insets(0, 0, 0, 0));
        return chooserButton;
    }

    private JTextField getFilePathField() {
        JTextField fileField = new JTextField();
        fileField.setPreferredSize(new Dimension(250, 20));
        return fileField;

    }

    private JButton getLoadButton() {
        JButton loadButton = new JButton(LOAD_BUTTON_NAME);
        loadButton.setIcon(ImageLoader.loadAsIcon(ConfigConstants.ICON_NAME.LOAD.toString()));
        loadButton.setToolTipText(CustomMappingConsatnts.LOAD_BUTTION_TOOL_TIP);
        loadButton.addActionListener(new LoadButtonListener());
        return loadButton;
    }

    /**
     * Only the load controls are toggled. The export button keeps its state, so export stays
     * available when editing is off.
     */
    public void setEditable(final boolean editable) {
        this.loadButton.setEnabled(editable);
        this.fileField.setEnabled(editable);
        this.fileChooserButton.setEnabled(editable);
        this.delimiterSelector.setEnabled(editable);
        this.repaint();
    }

    /**
     * Stores the chosen file in the file field that the Load handler reads. The text field only
     * displays the path, and text typed into it is not read.
     */
    class FileChooserListener implements ActionListener {
        public void actionPerformed(final ActionEvent e) {
            int retVal = FileLoaderPanel.this.chooser.showOpenDialog(FileLoaderPanel.this);
            if (retVal == JFileChooser.APPROVE_OPTION) {
                FileLoaderPanel.this.file = FileLoaderPanel.this.chooser.getSelectedFile();
                FileLoaderPanel.this.fileField.setText(FileLoaderPanel.this.file.getAbsolutePath());
            }
        }
    }

    /**
     * Load the selected data File and fire an event to all listeners.
     */
    class LoadButtonListener implements ActionListener {
        public void actionPerformed(final ActionEvent e) {
            // Nothing is read until a file has been chosen through the dialog.
            if (FileLoaderPanel.this.file == null) {
                UIUtils.showError("Please select a file to load.", FileLoaderPanel.this);
                return;
            }

            // Comma is the fallback when the combo box has no selection.
            String delimiterSelection = COMMA;
            if (FileLoaderPanel.this.delimiterSelector.getSelectedItem() != null) {
                delimiterSelection = (String) FileLoaderPanel.this.delimiterSelector.getSelectedItem();
            }

            FileLoaderPanel.this.delimiter = getDelimiter(delimiterSelection);
            try {
                // Listeners are notified only after the whole file reads without error, so one bad
                // line means no listener sees any line.
                FileLoaderPanel.this.linesInFile =
                        readLinesInFile(FileLoaderPanel.this.file, FileLoaderPanel.this.delimiter);
                for (IFileLoadListener listener : FileLoaderPanel.this.listeners) {
                    listener.fileLoaded(FileLoaderPanel.this.linesInFile, FileLoaderPanel.this.delimiter);
                }

            } catch (WrongFileFormatException ex) {
                // The message names the expected delimiter by its combo label.
                UIUtils.showError(ex.getMessage(), FileLoaderPanel.this);

            } catch (IOException ioex) {
                UIUtils.showError("Error reading file : " + FileLoaderPanel.this.file.getName(),
                        FileLoaderPanel.this);
                Log.logException(5, ioex);
            }

        }
    }

    /**
     * Reads the file line by line while the reader reports ready, skipping lines made only of
     * delimiters and whitespace. The first remaining line that lacks the delimiter aborts the read
     * with WrongFileFormatException; for example, with '|' selected, the line a,b fails.
     * try-with-resources closes the reader on both paths, and the catch rethrows the exception
     * unchanged.
     */
    public List<String> readLinesInFile(File file, final String delim) throws WrongFileFormatException, IOException {
        List<String> lines = new ArrayList<String>();

        try (BufferedReader in = new BufferedReader(new FileReader(file));) {
            while (in.ready()) {
                String line = in.readLine();

                if (isEmptyLine(line, delim)) {
                    continue;
                }

                if (!line.contains(delim)) {
                    throw new WrongFileFormatException(file.getName(), delim);
                }

                lines.add(line);
            }

        } catch (Exception e) {
            throw e;
        }

        return lines;
    }

    /**
     * As an inner class, this exception can only be created from a panel instance. Its instance
     * initializer builds the character-to-label map that getMessage uses, so '|' is reported as
     * its Pipe label. fileName is stored, but the message uses only the delimiter label.
     */
    class WrongFileFormatException extends Exception {
        public static final String errorPrefix =
                "The Selected File is not of correct format. File should contain values separated by ";

        String fileName;
        String delimiter;
        Map<String, String> delimiterToNameMap = new HashMap();
        {
            this.delimiterToNameMap.put(getDelimiter(COMMA), COMMA);
            this.delimiterToNameMap.put(getDelimiter(PIPE), PIPE);
            this.delimiterToNameMap.put(getDelimiter(COLON), COLON);
            this.delimiterToNameMap.put(getDelimiter(SEMI_COLON), SEMI_COLON);
            this.delimiterToNameMap.put(getDelimiter(TILDE), TILDE);
        }

        public WrongFileFormatException(final String fileName, final String delimiter) {
            this.fileName = fileName;
            this.delimiter = delimiter;
        }

        @Override
        public String getMessage() {
            return errorPrefix + this.delimiterToNameMap.get(this.delimiter);
        }

    }

    /**
     * Clears and refills both collections from the metadata so keys and types match the current
     * columns. split relies on them being filled before it runs.
     */
    private void updateMetaData(final MetaData meta) {
        this.columnKeys.clear();
        this.colClassMap.clear();

        for (MetaData.ColumnData colData : meta.getAllColumnsMetadata()) {
            this.columnKeys.add(colData.getKey());
            this.colClassMap.put(colData.getKey(), colData.getType());
        }
    }

    private List<String[]> readFile(final String fileName, final String delimiter) {
        List<String[]> fileData = new ArrayList<String[]>();

        return fileData;
    }

    /**
     * Splits the line into at most columnKeys.size() values and stores them under the column keys
     * in order, so a short line fills only the leading columns. String values are trimmed, and a
     * List value from split passes through as it is. The LinkedHashMap keeps column order.
     */
    private GridData.Row makeRow(final String lineData, final String delimiter) {

        List<Object> lineItems = split(lineData, delimiter, this.columnKeys.size());

        Map<String, Object> rowdata = new LinkedHashMap<String, Object>();

        for (int i = 0; i < this.columnKeys.size() && i < lineItems.size(); i++) {
            Object item = lineItems.get(i);
            if (item instanceof String) {
                item = ((String) item).trim();
            }
            rowdata.put(this.columnKeys.get(i), item);
        }

        return new GridData.Row(rowdata);
    }

    /**
     * Refreshes the column metadata, flattens the lines, then appends one row per resulting line
     * to the mapping's existing GridData, which is modified and returned. A new GridData is used
     * only when the mapping has none.
     */
    public GridData appendGridData(final List<String> linesInFile, final String delimiter, final MappingData mappingData) {
        updateMetaData(mappingData.getMetadata());
        List<String> fileData = flattenFileData(linesInFile, delimiter);
        GridData data = mappingData.getGridData();
        if (data == null) {
            data = new GridData();
        }
        for (String line : fileData) {
            data.addRow(makeRow(line, delimiter));
        }

        return data;
    }

    /**
     * The data line is empty when it is not null and contains only the delimiter...
     */
    private boolean isEmptyLine(final String line, final String delimiter) {
        // Every delimiter becomes a space before trimming, so with ',' the line ' , ,' reduces to
        // an empty string and is treated as empty.
        String lineCopy = new String(line);
        lineCopy = lineCopy.replace(delimiter, " ");
        lineCopy = lineCopy.trim();
        return StringUtils.isNullOrEmpty(lineCopy);
    }

    /**
     * Merge all the data items whose First values are the same into one row...
     */
    public List<String> flattenFileData(final List<String> linesInFile, final String delimiter) {

        if (!this.flattenFileData) {
            return linesInFile;
        }

        // Keys on the text before the first delimiter, untrimmed, so 'AES' and 'AES ' stay
        // separate. A line whose key is already present adds everything from its first delimiter
        // on: with ',' the lines AES,VAL1,VAl2 and AES,VAL3,VAl4,VAl2 merge into
        // AES,VAL1,VAl2,VAL3,VAl4,VAl2. Each line must contain the delimiter, which
        // readLinesInFile ensures.
        Map<String, String> returnList = new HashMap<String, String>();
        for (String line : linesInFile) {
            String key = line.substring(0, line.indexOf(delimiter));
            if (!returnList.keySet().contains(key)) {
                returnList.put(key, line);
                continue;
            }

            String remaining = line.substring(line.indexOf(delimiter), line.length());
            String original = returnList.get(key);
            returnList.put(key, original + remaining);
        }

        // Output order follows HashMap iteration, not file order.
        List<String> ret = new ArrayList<String>();
        ret.addAll(returnList.values());
        return ret;
    }

    /**
     * Splits the text into numberOfPieces values, folding any surplus pieces into the last column
     * according to that column's type in colClassMap. For example, with columns key, value and a
     * List column, numberOfPieces 3 and the line AES,VAL1,VAl2,VAL3,VAl4,VAl2 give [AES, VAL1,
     * [VAl2, VAL3, VAl4]].
     */
    private List<Object> split(final String text, final String delimiter, int numberOfPieces) {
        if (text == null) {
            return null;
        }

        if (delimiter == null) {
            List<Object> oneElementList = new ArrayList<Object>();
            oneElementList.add(text.trim());
            return oneElementList;
        }

        int lastIndex = numberOfPieces - 1;
        // String.split takes a regular expression, and an unescaped pipe would match the empty
        // string, so getSplitDelimiter escapes it. The other listed delimiters have no regex
        // meaning and pass unchanged.
        String splitDelimiter = getSplitDelimiter(delimiter);
        // split drops trailing empty pieces, so a,b,, yields only a and b. The list from
        // Arrays.asList is fixed-size but allows the in-place trimming below.
        List<String> pieces = Arrays.asList(text.split(splitDelimiter));
        for (int i = 0; i < pieces.size(); i++) {
            if (pieces.get(i) != null) {
                pieces.set(i, pieces.get(i).trim());
            }
        }
        // A line that splits into fewer than numberOfPieces - 1 pieces keeps only the pieces it
        // has, so the missing columns stay absent.
        if (pieces.size() < lastIndex) {
            return new ArrayList<Object>(pieces);
        }
        // Every piece from lastIndex onward goes to the last column.
        List<String> laggingElements = pieces.subList(lastIndex, pieces.size());
        String lastColName = this.columnKeys.get(lastIndex);

        Class lastColType = this.colClassMap.get(lastColName);
        Object lastColValue = null;
        // This branch also takes Object or CharSequence column types, since String is assignable
        // to them. The pieces are rejoined with the delimiter.
        if (lastColType.isAssignableFrom(String.class)) {
            lastColValue = convertToString(laggingElements);
        } else if (lastColType.isAssignableFrom(List.class)) {

            // The List branch needs List or a supertype such as Collection, so an ArrayList-typed
            // column falls through to the last branch. Pieces are deduplicated in first-seen
            // order, and blank pieces and pieces equal to the delimiter are removed, so [VAl2,
            // VAL3, VAl4, VAl2] becomes [VAl2, VAL3, VAl4].
            List<String> laggingList = new ArrayList<String>();
            Set<String> uniqueSet = new LinkedHashSet<String>(laggingElements);

            Iterator<String> iter = uniqueSet.iterator();
            while (iter.hasNext()) {
                String s = iter.next();
                // Non-blank pieces other than the delimiter are kept; everything else falls
                // through to remove().
                if (s != null && !s.trim().isEmpty() && (!s.trim().equals(delimiter.trim()))) {
                    continue;
                }

                iter.remove();
            }

            laggingList.addAll(uniqueSet);
            lastColValue = laggingList;
        } else {
            // For any other type only the piece at lastIndex is kept, or null when there is none,
            // and the rest are discarded.
            lastColValue = laggingElements.isEmpty() ? null : pieces.get(lastIndex);
        }

        // The result holds lastIndex plain pieces followed by the combined last value. When
        // pieces.size() equals lastIndex, that value is an empty string, an empty list or null,
        // depending on the branch.
        List<Object> subList = new ArrayList<Object>();
        subList.addAll(pieces.subList(0, lastIndex));
        subList.add(lastColValue);
        return subList;
    }

    /**
     * Joins the pieces with the panel's delimiter field plus a space, then cuts everything from
     * the last delimiter on. For example, [VAl2, VAL3] with ',' builds 'VAl2, VAL3, ' and returns
     * 'VAl2, VAL3', and an empty list returns an empty string.
     */
    private String convertToString(List<String> pieces) {
        StringBuffer onePiece = new StringBuffer();
        for (String piece : pieces) {
            onePiece.append(piece);
            onePiece.append(this.delimiter);
            // let there be a space between the original delimiters...
            onePiece.append(" ");
        }

        String string = onePiece.toString();
        string.trim();
        if (string.contains(this.delimiter)) {

            // remove the last delimiter
            string = string.substring(0, string.lastIndexOf(this.delimiter));
        }

        return string;
    }

    static String getSplitDelimiter(String delimiter) {
        if (delimiter.equals("|")) {
            return "\\|";
        }
        return delimiter;
    }

    /**
     * actual delimiter contained in the file.
     */
    static String getDelimiter(final String delimiterOption) {
        // Known labels map to their characters. Any other label yields the trimmed text between
        // its first '{' and '}', so a label 'Dash { - }' gives '-'.
        if (delimiterOption.equals(COMMA)) {
            return ",";
        } else if (delimiterOption.equals(PIPE)) {
            return "|";
        } else if (delimiterOption.equals(COLON)) {
            return ":";
        } else if (delimiterOption.equals(SEMI_COLON)) {
            return ";";
        } else if (delimiterOption.equals(TILDE)) {
            return "~";
        }

        return delimiterOption.substring(delimiterOption.indexOf("{") + 1, delimiterOption.indexOf("}")).trim();
    }

    /**
     * Prints how String.split breaks joined and space-padded samples for each supported delimiter,
     * with the pipe escaped. The padded samples keep spaces around each piece, which split in this
     * class trims.
     */
    public static void main(String[] args) {
        String pipeJoined = "My|Name|Is|Me";
        String pipeSpaced = "My | Name | Is | Me";
        System.out.println(pipeJoined + "  :  Contains? : " + pipeJoined.contains("|"));
        System.out.println(pipeSpaced + "  :  Contains? : " + pipeSpaced.contains("|"));

        System.out.println(Arrays.asList(pipeJoined.split("\\|")));
        System.out.println(Arrays.asList(pipeSpaced.split("\\|")));

        String colonJoined = "My:Name:Is:Me";
        String colonSpaced = "My : Name : Is : Me";

        System.out.println(Arrays.asList(colonJoined.split(":")));
        System.out.println(Arrays.asList(colonSpaced.split(":")));

        String semicolonJoined = "My;Name;Is;Me";
        String semicolonSpaced = "My ; Name ; Is ; Me";

        System.out.println(Arrays.asList(semicolonJoined.split(";")));
        System.out.println(Arrays.asList(semicolonSpaced.split(";")));

        String tildeJoined = "My~Name~Is~Me";
        String tildeSpaced = "My ~ Name ~ Is ~ Me";

        System.out.println(Arrays.asList(tildeJoined.split("~")));
        System.out.println(Arrays.asList(tildeSpaced.split("~")));

    }

    /**
     * Runs flattening and grid building on sample data with no listener, table or model. The
     * delimiter field is set directly because convertToString reads it and no load has run.
     * appendGridData flattens the lines again, which changes only their order because the keys are
     * already unique.
     */
    public static void runTest(String separator) {
        MetaData meta = CustomMapping.createMetaData();
        FileLoaderPanel loader = new FileLoaderPanel(meta, null, null, null);
        loader.delimiter = separator;
        List<String> flatList = loader.flattenFileData(getTestData(separator), separator);

        System.out.println("Flattened Data lines : " + flatList);

        GridData data = loader.appendGridData(flatList, separator, new MappingData(meta, null));

        System.out.println("Grid Data : " + data);
    }

    /**
     * Two lines share the first field AES, so flattening merges them. The repeated VAl2 shows
     * deduplication when the last column is a List.
     */
    public static List<String> getTestData(String separator) {
        List<String> list = new ArrayList<String>();
        list.add("AES" + separator + "VAL1" + separator + "VAl2");
        list.add("AES" + separator + "VAL3" + separator + "VAl4" + separator + "VAl2");

        list.add("AESJHK" + separator + "VAl1" + separator + "VAl2");
        return list;
    }

}
