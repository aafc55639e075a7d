package com.aldavio.configuration.format;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.util.DefaultConfigImporter;
import com.aldavio.library.format.FormatException;
import com.aldavio.library.format.Formatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringJoiner;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Formatter for {@link Config}.
 *
 *
 */
public class ConfigFormatter implements Formatter
{
	private static final String DELIMITER_COMMA = ",";
	private static final String DELIMITER_EQUAL_TO = "=";
	private static final String OPENED_SQUARE_BRACKET = "[";
	private static final String CLOSED_SQUARE_BRACKET = "]";
	private static final String OPENED_SMALL_BRACKET = "(";
	private static final String CLOSED_SMALL_BRACKET = ")";

	/**
	 * Holds ConfigDescription structure that is needed to format Config's value.
	 * Constructors need to initialize it.
	 */
	private ConfigDescription cd;

	/**
	 * Constructor.
	 *
	 * @param cd
	 */
	public ConfigFormatter (ConfigDescription cd)
	{
		this.cd = cd;
	}

	/**
	 * Constructor.
	 */
	public ConfigFormatter ()
	{
		this(null);
	}

	/**
	 * @see Formatter#format()
	 */
	public String format(Object object) throws FormatException
	{
		String value = null;

		if (object instanceof Config)
			value = getValue((Config) object);

		return value;
	}

	/**
	 * @see Formatter#parse()
	 */
	public Object parse(String text) throws ParseException
	{
		// The key and id are not part of the text, so parse fills them with random digits from "0"
		// to "10".
		Config config = buildConfig(text);

		int min = 0;
		int max = 10;

		config.setKey(randIntegerAsString(min, max));
		config.setId(randIntegerAsString(min, max));

		return config;
	}

	/**
	 * Builds {@link Config} from the supplied text.
	 *
	 * @param text
	 * @return
	 * @throws ParseException
	 */
	private Config buildConfig(String text) throws ParseException
	{
		Config config = new Config();

		if (StringUtils.isBlank(text))
			return config;

		List<Config> children = new ArrayList<>();

		// Only one outer bracket is removed from each end. The inner brackets stay, so each
		// element can be parsed again recursively.
		text = StringUtils.removeStart(text, OPENED_SQUARE_BRACKET);
		text = StringUtils.removeEnd(text, CLOSED_SQUARE_BRACKET);
		// Marks the boundary between sibling elements with '~' so the split below separates them.
		// For example "[[x],[y]]" becomes "[x]~[y]", which gives the two values "[x]" and "[y]".
		text = text.replaceAll("],\\[", "]~[");
		String[] values = text.split("~");

		//If list contains more than one element then Config is array/list or row configs.
		if (values.length > 1)
		{
			//Array/List
			for (String value : values)
			{
				//Recurse for each array element
				Config childConfig = buildConfig(value);
				children.add(childConfig);
			}
		}
		else if (values.length == 1)
		{
			//a) Array with single element [[]]
			//b) Row Config with single field
			if (StringUtils.startsWith(text, OPENED_SQUARE_BRACKET) && StringUtils.endsWith(text, CLOSED_SQUARE_BRACKET))
			{
				//a) Array with single element
				//Recurse for each array element
				Config childConfig = buildConfig(values[0]);
				children.add(childConfig);
			}
			else
			{
				//b) Row Config with single field
				text = text.replaceAll("\\),\\(", ")~(");
				String[] rowConfigsData = text.split("~");

				for (String rowConfigData : rowConfigsData)
				{
					rowConfigData = StringUtils.removeStart(rowConfigData, OPENED_SMALL_BRACKET);
					rowConfigData = StringUtils.removeEnd(rowConfigData, CLOSED_SMALL_BRACKET);
					// The limit of 2 keeps any further '=' in the value: "a=b=c" gives key "a" and
					// value "b=c".
					String[] rowData = rowConfigData.split(DELIMITER_EQUAL_TO, 2);

					Config childConfig = new Config();

					childConfig.setKey(rowData[0]);

					// The value's type comes from the description's child field. Without a
					// ConfigDescription the row field is not added at all.
					if (cd != null)
					{
						Class<?> fieldType = cd.getChild(rowData[0]).getType();
						Formatter formatter = DefaultConfigImporter.getFormatter(fieldType, null, null, null);
						childConfig.setValue(formatter.parse(rowData[1]));

						children.add(childConfig);
					}
				}
			}
		}

		if (!CollectionUtils.isEmpty(children))
			config.setChildren(children);

		return config;
	}

	/**
	 * This is the inverse of buildConfig. Children are written as "[c1,c2]", a leaf as
	 * "(key=formattedValue)", and a leaf with a null value as an empty string.
	 */
	private String getValue(Config config)
	{
		List<Config> childConfigList = config.getChildren();

		if (CollectionUtils.isNotEmpty(childConfigList))
		{
			StringJoiner joiner = new StringJoiner(DELIMITER_COMMA, OPENED_SQUARE_BRACKET, CLOSED_SQUARE_BRACKET);

			for (Config childConfig : childConfigList)
			{
				String value = getValue(childConfig);
				joiner.add(value);
			}

			return joiner.toString();
		}

		Object value = config.getValue();

		if (value != null)
		{
			Class<?> fieldType = value.getClass();
			Formatter formatter = DefaultConfigImporter.getFormatter(fieldType, null, null, null);

			if (formatter != null)
			{
				StringJoiner joiner = new StringJoiner(DELIMITER_EQUAL_TO, OPENED_SMALL_BRACKET, CLOSED_SMALL_BRACKET);

				joiner.add(config.getKey());
				joiner.add(formatter.format(value));

				return joiner.toString();
			}
			else
			{
				throw new FormatException(String.format("Formatter not defined for the type %s", fieldType));
			}
		}

		return "";
	}

	/**
	 * Generates random integer between min and max (inclusive).
	 *
	 * @param min Lower boundary
	 * @param max Upper boundary
	 * @return Random number between min and max (inclusive).
	 */
	public static String randIntegerAsString(int min, int max)
	{
		Random rand = new Random();
		int num = 0;

		// The bound is max - min + 1 because nextInt excludes its argument. For 0 and 10 this is
		// nextInt(11), which gives 0..10.
		num = rand.nextInt((max - min) + 1) + min;

		return String.valueOf(num);
	}
}
