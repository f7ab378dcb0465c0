/*
 * Splits text at angle-bracket tags into two queues, one for the tag contents and one for the
 * message pieces between them, which callers drain with the poll-based getters. updateText
 * replaces both queues at once, and hasPauseCodes tells whether a text holds any tag.
 */
package com.pelvalix.utils.narrative;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NarrativePauseCodeManager {
    private static final String REGEX_ARROW = "<|>";
    /**
     * The match is non-greedy, so each tag ends at the nearest ">": "Hi<2>there<5>" gives tags "2"
     * and "5" and messages "Hi" and "there".
     */
    private static final String REGEX_TAG = "\\<.*?>";

    private String text;

    private Queue<String> messages = new LinkedList<String>();
    private Queue<String> tags = new LinkedList<String>();

    public String getNextMessage() {
        return messages.poll();
    }

    public boolean hasNextMessage() {
        return !messages.isEmpty();
    }

    public String getNextTag() {
        return tags.poll();
    }

    public String getText() {
        return text;
    }

    public void updateText(String text) {
        this.text = text;
        parseText();
    }

    private void parseText() {
        tags = extractTags(text);
        messages = extractMessages(text);
    }

    public static Queue<String> extractTags(String text) {
        Queue<String> result = new LinkedList<String>();
        Pattern pattern = Pattern.compile(REGEX_TAG);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            String tag = matcher.group().replaceAll(REGEX_ARROW, "");
            result.add(tag);
        }

        return result;
    }

    public static Queue<String> extractMessages(String text) {
        Queue<String> result = new LinkedList<String>();
        // A tag at the start yields an empty first message, so "<2>Hi" gives "" then "Hi", while
        // split drops the empty pieces after a final tag.
        String[] messagesArray = text.split(REGEX_TAG);

        for (String s : messagesArray)
            result.add(s);

        return result;
    }

    public static boolean hasPauseCodes(String text) {
        Pattern pattern = Pattern.compile(REGEX_TAG);
        Matcher matcher = pattern.matcher(text);

        return matcher.find();
    }
}
