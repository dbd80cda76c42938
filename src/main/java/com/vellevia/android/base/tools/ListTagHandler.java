/*
 * Adds list markers to the text that Html.fromHtml builds, for the list tags it passes to this
 * handler. One stack holds one entry per open list and is shared across calls to handleTag, so a
 * handler instance follows the nesting of the document it is parsing. Every list and item boundary
 * goes through startNewLine, which never adds a newline at the very start or a second one in a
 * row.
 */
package com.vellevia.android.base.tools;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Lets Html.fromHtml show the lists of the help answers: each item of a ul starts a new line
 * with a bullet, each item of an ol with its number; nested lists are indented. Html hands only
 * the tags it does not know itself to this handler: since Android 7 it draws every li itself, as
 * a bulleted paragraph, and this handler then only keeps lists apart from the text around them.
 */
public class ListTagHandler implements Html.TagHandler {

	private static final String TAG_UL = "ul";
	private static final String TAG_OL = "ol";
	private static final String TAG_LI = "li";

	/**
	 * Innermost list first: -1 for a ul, else the number of items seen so far in the ol.
	 */
	private final Deque<Integer> lists = new ArrayDeque<Integer>();

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (TAG_UL.equalsIgnoreCase(tag) || TAG_OL.equalsIgnoreCase(tag)) {
			if (opening) {
				lists.push(TAG_UL.equalsIgnoreCase(tag) ? -1 : 0);
			} else if (!lists.isEmpty()) {
				lists.pop();
			}
			startNewLine(output);
		} else if (TAG_LI.equalsIgnoreCase(tag)) {
			if (opening) {
				startNewLine(output);
				// The loop starts at 1, so a top-level list gets no indent. An item two lists deep
				// gets one four-space step.
				for (int i = 1; i < lists.size(); i++) {
					output.append("    ");
				}
				// The ol counter is replaced by its next value. For example, at the third item of
				// an ol the count goes from 2 to 3 and "3. " is written.
				if (!lists.isEmpty() && lists.peek() >= 0) {
					final int number = lists.pop() + 1;
					lists.push(number);
					output.append(Integer.toString(number)).append(". ");
				} else {
					output.append("\u2022 ");
				}
			} else {
				startNewLine(output);
			}
		}
	}

	private static void startNewLine(Editable output) {
		// An empty output gets no leading newline, and an output that already ends with a line
		// break gets no blank line.
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append("\n");
		}
	}
}
