/*
 * Enumerates five activity kinds as constants of a package-private enum.
 */
package com.belnovio.scd;

enum ActivityType {
	MReliPlayerAct,
	FileListAct,	
	FolderListAct,
	SettingAct,
	MediaInfoAct;
}
