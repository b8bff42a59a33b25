package com.belnovio.ftpclient;

/**
 * How file data is sent: BINARY sends the bytes unchanged.
 */
public enum FTPTransferType {
	BINARY
}
