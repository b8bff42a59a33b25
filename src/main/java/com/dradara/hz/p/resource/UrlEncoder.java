/*
 * Turns a string into a run of '%'-prefixed decimal numbers. Each number is one byte of the
 * string's default-charset bytes plus the key byte at the same position modulo the key length.
 */
package com.dradara.hz.p.resource;

import com.example.strings.EncodedStrings;

import java.util.regex.Pattern;

public class UrlEncoder
{
	private final static String key = EncodedStrings.text015;
	
	private final static Pattern pattern = Pattern.compile(EncodedStrings.text106);
	
	public static String encode(String value)
	{
		byte[] bytes = value.getBytes();
		byte[] keyBytes = key.getBytes();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
		{
			// Java bytes are signed, so sums can be negative or above 255. For example, byte 120
			// plus key byte 50 gives "%170"; the numbers are decimal with no fixed width.
			sb.append("%" + (bytes[i] + keyBytes[i % keyBytes.length]));
		}
		return sb.toString();
	}
}
