/*
 * Entry point that counts i from 10 through 19 and does no work at each step.
 */
package com.aldavio.configuration.data;

public class TestRoundingModeAPI
{
	public static void main(String[] args)
	{
		for (int i = 10; i < 20; i++)
		{
		}
	}
}
