/*
 * Holds one mutable static asset file name, taken from EncodedStrings, which other code can read
 * or replace at runtime.
 */
package com.dradara.hz.p.resource;

import com.example.strings.EncodedStrings;

public class AssetConfig
{
	public static String assetFileName = EncodedStrings.text019;
}
