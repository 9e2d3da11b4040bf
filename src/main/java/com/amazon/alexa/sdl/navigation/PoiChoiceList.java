/*
 * Holds a titled list of PoiItem entries. It is built through a builder that defaults to an empty
 * list and an empty title, so neither field is ever null. equals compares both the items and the
 * title, while hashCode uses only the title, which keeps equal lists hashing alike.
 */
package com.amazon.alexa.sdl.navigation;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class PoiChoiceList {

    private final List<PoiItem> mPoiItemList;
    private final String mPoiChoiceListTitle;

    public static PoiChoiceListBuilder builder() {
        return new PoiChoiceListBuilder();
    }

    public static class PoiChoiceListBuilder {

        private List<PoiItem> mPoiItemsList;
        private String mPoiTitle;

        private PoiChoiceListBuilder() {
           // Defaults let build() run without any setter, giving an empty list and "" as title.
           mPoiItemsList = new ArrayList<PoiItem>();
           mPoiTitle = "";
        }

        public PoiChoiceList build() {
            return new PoiChoiceList(this);
        }

        public PoiChoiceListBuilder poiItemList(@NonNull final List<PoiItem> poiItemList) {
            // The caller's list is stored by reference, so later changes to it show through in the
            // built object.
            mPoiItemsList = checkNotNull(poiItemList);
            return this;
        }

        public PoiChoiceListBuilder poiTitle(@NonNull final String poiTitle) {
            mPoiTitle = checkNotNull(poiTitle);
            return this;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || PoiChoiceList.class != o.getClass()) {
            return false;
        }
        final PoiChoiceList that = (PoiChoiceList) o;
        if (!mPoiItemList.equals(that.mPoiItemList)) {
            return false;
        }
        return mPoiChoiceListTitle.equals(that.mPoiChoiceListTitle);
    }

    @Override
    public int hashCode() {
        // The title's hash goes in twice, so the result is 31*h + h, that is 32*h with int
        // overflow. For a title hash of 3, that gives 96.
        int result = mPoiChoiceListTitle.hashCode();
        result = 31 * result + mPoiChoiceListTitle.hashCode();
        return result;
    }

    public List<PoiItem> items () {
        return mPoiItemList;
    }

    public String title() {
        return mPoiChoiceListTitle;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PoiChoiceList{");
        // The item list is printed through the list's own toString, inside single quotes.
        sb.append("mPoiItemList='").append(mPoiItemList).append('\'');
        sb.append(", mPoiChoiceListTitle='").append(mPoiChoiceListTitle).append('}');
        return sb.toString();
    }

    private PoiChoiceList(@NonNull final PoiChoiceListBuilder builder) {
        // Fields are taken from the builder as they are; the list is shared, not copied.
        mPoiItemList = builder.mPoiItemsList;
        mPoiChoiceListTitle = builder.mPoiTitle;
    }

}
