/*
 * A Swing panel showing a product header for one config. Its top row holds an optional image with
 * a version label, and below that come a bold title and optional HTML info text. The constructor
 * requires a non-null description and config, then runs init and setupGUI in that order. init
 * copies the version, image path, alignment and info from the description's ProductProperties and
 * loads the image, and setupGUI builds its labels from those fields. Any exception in init is
 * logged, and the fields not yet set keep their defaults, which the layout code treats as absent.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.indigo.utils.gui.ImageLoader;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ProductProperties;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * ProductInfoPanel: This class is the panel that will show the product properties
 * (version, info, image) specified to this config collections.
 */
public class ProductInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private ConfigDescription configDescription;
	private Config config;
	private String version;
	private String productImagePath;
	/**
	 * Holds a SwingConstants horizontal alignment that sets both the label's alignment and its
	 * GridBag anchor; if init fails before setting it, it stays 0, which equals
	 * SwingConstants.CENTER.
	 */
	private int productImageAlignment;
	private String productInfo;
	private Image productImage;

	/**
	 * Constructor
	 * @param configDescription - The config description.
	 * @param config - The config data.
	 */
	public ProductInfoPanel(final ConfigDescription configDescription, final Config config) {
		Util.assertNotNull(configDescription);
		Util.assertNotNull(config);
		this.configDescription = configDescription;
		this.config = config;

		init();
		setupGUI();
	}

	private void init() {
		try {
			version = configDescription.getVersion();

			ProductProperties productProperties = configDescription.getProductProperties();
			productImagePath = productProperties.getImagePath();
			productImageAlignment = productProperties.getImageAlignment();
			productInfo = productProperties.getInfo();
			// The image is loaded only when a path is configured; otherwise productImage stays
			// null and the label shows no icon.
			if (productImagePath != null) {
				productImage = ImageLoader.loadAsImage(productImagePath);
			}

		} catch (Exception e) {
			Log.logException(5, e);
		}

	}

	private JPanel getImagePanel() {
		JPanel imagePanel = new JPanel();
		GridBagLayout gbl_imagePanel = new GridBagLayout();
		// Column 0 takes all the extra width, so the version label in column 1 stays at its
		// preferred width against the right edge.
		gbl_imagePanel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gbl_imagePanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		imagePanel.setLayout(gbl_imagePanel);

		JLabel image = new JLabel("");
		image.setVerticalAlignment(SwingConstants.TOP);
		image.setHorizontalAlignment(productImageAlignment);
		if (productImage != null) {
			ImageIcon icon = new ImageIcon(productImage);
			image.setIcon(icon);
			image.setSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		}
		GridBagConstraints gbc_image = new GridBagConstraints();
		gbc_image.fill = GridBagConstraints.HORIZONTAL;
		// LEFT anchors the image top-left and CENTER anchors it top-centre; any other value, such
		// as RIGHT, keeps the default GridBagConstraints anchor, CENTER.
		if (productImageAlignment == SwingConstants.LEFT) {
			gbc_image.anchor = GridBagConstraints.NORTHWEST;
		} else if (productImageAlignment == SwingConstants.CENTER) {
			gbc_image.anchor = GridBagConstraints.NORTH;
		}
		gbc_image.insets = new Insets(0, 0, 0, 5);
		gbc_image.gridx = 0;
		gbc_image.gridy = 0;
		imagePanel.add(image, gbc_image);

		GridBagConstraints gbc_imagePanel = new GridBagConstraints();
		gbc_imagePanel.fill = GridBagConstraints.BOTH;
		gbc_imagePanel.insets = new Insets(0, 0, 5, 0);
		gbc_imagePanel.gridx = 0;
		gbc_imagePanel.gridy = 0;

		// The version label is added only when the description has a version; a version of 2.1
		// shows "version 2.1".
		if (version != null) {
			JLabel versionLabel = new JLabel("version " + version);
			versionLabel.setVerticalAlignment(SwingConstants.TOP);
			versionLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
			versionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			GridBagConstraints gbc_version = new GridBagConstraints();
			gbc_version.anchor = GridBagConstraints.EAST;
			gbc_version.fill = GridBagConstraints.VERTICAL;
			gbc_version.gridx = 1;
			gbc_version.gridy = 0;
			imagePanel.add(versionLabel, gbc_version);
		}
		return imagePanel;
	}

	private JPanel getConfigIdPanel() {
		JPanel configIdPanel = new JPanel();
		// Zero rows and two columns means rows are added as needed, with the title in the left
		// cell and any info in the right.
		configIdPanel.setLayout(new GridLayout(0, 2, 0, 0));
		String title = getTitle();
		JLabel configIdLabel = new JLabel(title);
		configIdLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		configIdLabel.setHorizontalAlignment(SwingConstants.LEFT);
		configIdLabel.setFont(new Font("Tahoma", Font.BOLD, 17));
		configIdPanel.add(configIdLabel);
		if (productInfo != null) {
			// Newlines become <br> and the text is wrapped in <html> so the JLabel renders several
			// lines; this rewrites the productInfo field itself.
			productInfo = productInfo.replace("\n", "<br>");
			String htmlCustomerInfo = "<html>" + productInfo + "</html>";
			JLabel customInfoLabel = new JLabel(htmlCustomerInfo);
			customInfoLabel.setVerticalAlignment(SwingConstants.BOTTOM);
			customInfoLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
			customInfoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			configIdPanel.add(customInfoLabel);
		}
		return configIdPanel;
	}

	/**
	 * The image row goes north and the title row south of an inner panel, which sits at the top of
	 * this panel so it keeps its preferred height.
	 */
	private void setupGUI() {
		setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(getImagePanel(), BorderLayout.NORTH);
		mainPanel.add(getConfigIdPanel(), BorderLayout.SOUTH);
		add(mainPanel, BorderLayout.NORTH);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	private String getTitle() {
		// The title starts as the config id and is replaced by the display-name last path when the
		// description allows only one instance.
		String title = config.getId();
		if (!configDescription.hasMultipleInstances()) {
			title = ConfigHelper.getConfigDescriptionLastPath(
					ConfigNodeUtil.getDisplayName(configDescription)); //Only retrieve the lastpath of the config
		}
		// A null title is returned as is, before the string checks below.
		if (title == null) {
			return title;
		}
		// For multi-instance global descriptions, the id is cut at the first "!"; "abc!x" gives
		// "abc", while "abc!" splits into one element because trailing empty strings are dropped,
		// so it stays "abc!".
		if (configDescription.isMultiInstanceGlobal() && title.contains("!")) {
			String[] ids = title.split("!");
			if (ids.length > 1) {
				title = ids[0];
			}
		}
		return title;
	}
}
