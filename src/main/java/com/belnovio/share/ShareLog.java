package com.belnovio.share;

/**
 * One line of the share conversation shown in ShareActivity's log list.
 */
public class ShareLog {
	/**
	 * The text shown in the bubble.
	 */
	public String message;
	/**
	 * 1 for a line of this device, 0 for a line of the peer.
	 */
	public int direction;
}
