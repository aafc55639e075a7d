package com.aldavio.configuration.data;

/**
 * Test of rounding a price to a number of decimals with the Math API.
 * 
 * Expected result for 10.467894267 would be 10.467894 (6 decimals). 
 */
public class TestMathAPI
{
	public static double format_double(double price, int nDecimals) 
	{
		// Any negative count returns the price unchanged.
		if (nDecimals <= -1) 
		{
			// default : keep all decimals
			return price;
		}
		double val = Math.pow(10, nDecimals);
		// Rounds half up: 10.467894267 with 6 decimals gives floor(10467894.267 + 0.5) / 1e6 =
		// 10.467894.
		return Math.floor((price * val) + .5) / val;
	}
	
	public static void main(String[] args)
	{
		double doub = format_double(10.467894267,6);
		System.out.println("Value is "+doub);
	}
}
