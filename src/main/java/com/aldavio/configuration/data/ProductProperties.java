/*
 * Serializable bean of product display settings: an image path, HTML info text, and an image
 * alignment limited to LEFT or CENTER.
 */
package com.aldavio.configuration.data;

import com.indigo.utils.Log;

import java.io.Serializable;

import javax.swing.SwingConstants;

public class ProductProperties implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String imagePath;
	private int imageAlignment = LEFT;
	private String info;

	/**
	 * These are public static and not final, so setImageAlignment compares against whatever values
	 * they hold at call time.
	 */
	public static int LEFT = SwingConstants.LEFT;
	public static int CENTER = SwingConstants.CENTER;
	/**
	 * Productca prooerty : image path
	 */
	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	/**
	 * Productca prooerty : html description of product
	 */
	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	/**
	 * Productca prooerty : image alignment (LEFT or CENTER)
	 */
	public int getImageAlignment()
	{
		return this.imageAlignment;
	}

	public void setImageAlignment(int imageAlignment)
	{
		if (imageAlignment == LEFT || imageAlignment == CENTER)
		{
			this.imageAlignment = imageAlignment;
		}
		else
		{
			// Any other value, such as SwingConstants.RIGHT, falls back to LEFT with a warning
			// instead of failing.
			this.imageAlignment = LEFT;
			Log.warning("ProductProperties", "setImageAlignment", "Image Alignment has to be ProductProperties.LEFT or ProductProperties.CENTER");
		}
	}

}
