package com.mivenex.View;

import com.mivenex.Utils.UtilsField;

import java.util.List;

/**
 * Stores and checks the gesture-lock pattern. A pattern is kept as one digit per cell, '1' to
 * '9' in row order, e.g. the top row left to right is "123".
 */
public class LockPatternUtils {
	public LockPatternUtils() {
	}

	public static String patternToString(List<LockPatternView.Cell> pattern) {
		if (pattern == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (LockPatternView.Cell cell : pattern) {
			sb.append((char) ('1' + cell.getRow() * 3 + cell.getColumn()));
		}
		return sb.toString();
	}

	/**
	 * 0 = matches the saved pattern, 1 = does not match, -1 = no pattern is saved.
	 */
	public int checkPattern(List<LockPatternView.Cell> pattern) {
		String saved = UtilsField.pattern();
		if (saved == null || saved.isEmpty())
			return -1;
		return saved.equals(patternToString(pattern)) ? 0 : 1;
	}

	public void saveLockPattern(String pwd) {
		UtilsField.setPattern(pwd);
	}
}
