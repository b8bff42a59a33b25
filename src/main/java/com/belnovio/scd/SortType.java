/*
 * Sort keys a tab can use; Setting saves them by constant name.
 */
package com.belnovio.scd;

public enum SortType {
	FileName,
	FolderName,
	Duration,
	Size,
	Ext,
	FileCount,
	PlayDate,
	None
}
