package com.elm;

/**
 * Stand-in for the exit callback of the "elm" ad SDK (LMA.showAD2): called when the app may
 * leave.
 */
public interface ExitListener {
	void onExit();
}
