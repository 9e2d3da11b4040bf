/*
 * Wraps a URL string and decides once, in the constructor, whether it names attached content by a
 * case-insensitive "cid" scheme before the first colon. For such URLs it stores the trimmed text
 * after that colon as the content id; the audio play factory then uses isAttachedContent and
 * getContentId to fetch the attached audio from its content provider.
 */
package com.amazon.alexa.voice.core.processor.superbowl.directives;

import com.amazon.alexa.voice.core.internal.util.Preconditions;

/**
 * ContentUrl describing attached content.
 */
public final class ContentUrl {

    private final String url;
    private final String contentId;
    /**
     * True exactly when contentId is set; for any other URL contentId stays null.
     */
    private final boolean attachedContent;

    public ContentUrl(String url) {
        Preconditions.notNull(url, "url == null");
        this.url = url;
        this.attachedContent = "cid".equalsIgnoreCase(parseScheme(url));

        if (attachedContent) {
            contentId = parseContentId(url);
            // "cid:" or "cid:   " trims to an empty id and is rejected here, so an attached URL
            // always carries a usable id.
            if (contentId == null || contentId.isEmpty()) {
                throw new IllegalArgumentException("Invalid url " + url);
            }
        } else {
            contentId = null;
        }
    }

    private String parseScheme(String url) {
        int colon = url.indexOf(':');
        if (colon == -1) {
            return null;
        }
        return url.substring(0, colon).trim();
    }

    private String parseContentId(String url) {
        // Splits at the first colon only, so "cid:a:b" yields the id "a:b".
        int colon = url.indexOf(':');
        if (colon == -1) {
            return null;
        }
        return url.substring(colon + 1).trim();
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the contentId (null if the url isn't a cid url)
     */
    public String getContentId() {
        return contentId;
    }

    /**
     * @return the attachedContent
     */
    public boolean isAttachedContent() {
        return attachedContent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ContentUrl.class != o.getClass()) {
            return false;
        }

        ContentUrl that = (ContentUrl) o;

        if (attachedContent != that.attachedContent) {
            return false;
        }
        if (!url.equals(that.url)) {
            return false;
        }
        return contentId != null ? contentId.equals(that.contentId) : that.contentId == null;
    }

    @Override
    public int hashCode() {
        int result = url.hashCode();
        result = 31 * result + (contentId != null ? contentId.hashCode() : 0);
        result = 31 * result + (attachedContent ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ContentUrl{");
        sb.append("url='").append(url).append('\'');
        sb.append(", contentId='").append(contentId).append('\'');
        sb.append(", attachedContent=").append(attachedContent);
        sb.append('}');
        return sb.toString();
    }
}
