package com.amazon.alexa.voice.core.processor.superbowl;

/**
 * Looks up the content attached to the response a directive came in.
 */
public interface ContentProvider {
    /**
     * @param contentId the id of a {@code cid:<id>} URL
     * @return the attached content, or null when nothing is attached under that id
     */
    Content get(String contentId);
}
