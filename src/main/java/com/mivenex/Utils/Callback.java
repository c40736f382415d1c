package com.mivenex.Utils;

/**
 * Callback interfaces shared by the command and dialog code.
 */
public class Callback {
	/**
	 * Result of an alert; ret is the button that was pressed.
	 */
	public interface Alert {
		/**
		 * ret tells which button was pressed, as numbered by the alert.
		 */
		void execute(int ret);
	}
}
