package com.amazon.alexa.voice.core.processor.superbowl.context;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.Context;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a Context that is used for listing which content categories can be searched locally on this device.
 */
public final class LocalSearchContext extends Context {

    /**
     * Constant for indicating support for audiobook requests
     */
    public static final String CATEGORY_AUDIOBOOK = "AUDIOBOOK";
    /**
     * Constant for indicating support for App requests
     */
    public static final String CATEGORY_APP = "APP";
    /**
     * Constant for indicating support for Music requests
     */
    public static final String CATEGORY_MUSIC = "MUSIC";
    /**
     * Constant for indicating support for Video requests
     */
    public static final String CATEGORY_VIDEO = "VIDEO";
    /**
     * Constant for indicating support for Shopping requests
     */
    public static final String CATEGORY_SHOP = "SHOP";
    /**
     * Constant for indicating support for Book requests
     */
    public static final String CATEGORY_BOOK = "BOOK";
    /**
     * Constant for indicating unknown category
     */
    public static final String CATEGORY_UNKNOWN = "UNKNOWN";

    /**
     * Being a set, it collapses duplicate categories. Its iteration order is not insertion order,
     * so array order in the payload and getter can vary.
     */
    private final Set<String> supportedCategories;

    private LocalSearchContext(Builder builder) {
        super(builder);
        // A copy, so categories added to the builder later don't reach this context.
        this.supportedCategories = new HashSet<>(builder.categories);
    }

    @Override
    protected JSONObject getPayload() throws JSONException {
        final JSONArray array = new JSONArray();
        // The array follows set iteration order. Receivers should not rely on the position of any
        // category.
        for (String category : supportedCategories) {
            array.put(category);
        }
        final JSONObject p = new JSONObject();
        p.put("supportedCategories", array);
        return p;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LocalSearchContext that = (LocalSearchContext) o;

        // Equality compares the sets, so order never matters and duplicates never existed.
        return supportedCategories.equals(that.supportedCategories);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + supportedCategories.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LocalSearchContext{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", supportedCategories=" + supportedCategories +
                '}';
    }

    /**
     * Supported categories used for searching local content
     *
     * @return output is a list of unique strings
     */
    public String[] getSupportedCategories() {
        // A new array is returned on each call, so changing it does not affect this context.
        return this.supportedCategories.toArray(new String[this.supportedCategories.size()]);
    }

    /**
     * Builder class for LocalSearchContext
     */
    public static final class Builder extends Context.Builder<LocalSearchContext> {
        /**
         * Any string is accepted, not only the CATEGORY_ constants. The number 10 is just the
         * starting capacity, not a limit.
         */
        private Set<String> categories = new HashSet<>(10);

        public Builder() {
            super("LocalSearchEngine", "Search");
        }

        /**
         * Adds a list of supported categories
         *
         * @param categories to search for
         * @return this builder
         */
        public LocalSearchContext.Builder addCategories(String... categories) {
            Preconditions.notNull(categories, "categories == null");
            // Only the array itself is checked for null. Its elements are added as they are, and
            // repeats are ignored by the set.
            this.categories.addAll(Arrays.asList(categories));
            return this;
        }

        /**
         * Adds a collection of supported categories
         *
         * @param categories to search for
         * @return this builder
         */
        public LocalSearchContext.Builder addCategories(Collection<? extends String> categories) {
            Preconditions.notNull(categories, "categories == null");
            this.categories.addAll(categories);
            return this;
        }

        /**
         * Adds a category
         *
         * @param category to search for
         * @return this builder
         */
        public LocalSearchContext.Builder addCategory(String category) {
            Preconditions.notNull(category, "category == null");
            this.categories.add(category);
            return this;
        }

        @Override
        public LocalSearchContext build() {
            // No category is required. An empty builder yields a payload with an empty
            // supportedCategories array.
            return new LocalSearchContext(this);
        }
    }
}
