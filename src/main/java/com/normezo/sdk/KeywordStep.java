/*
 * Parses a comma-separated word list once at construction; the step is invalid when no word
 * remains.
 */
package com.normezo.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Passes when one of the words (param 13, comma-separated) is found on the device.
 */
final class KeywordStep extends Step {
	private final Collection<String> keywords = new ArrayList<String>();

	KeywordStep(long id, short type, int level, Map<Short, String> params) {
		super(id, type, level, params);
		String words = getParam(PARAM_KEYWORDS);
		if (words != null) {
			for (String word : words.split(",")) {
				// Blank entries are dropped and the rest are trimmed, so "a, ,b " yields "a" and
				// "b".
				if (word.trim().length() > 0) this.keywords.add(word.trim());
			}
		}
	}

	Collection<String> getKeywords() {
		return this.keywords;
	}

	@Override
	boolean isValid() {
		return !this.keywords.isEmpty();
	}
}
