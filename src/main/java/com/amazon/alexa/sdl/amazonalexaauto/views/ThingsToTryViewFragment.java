/*
 * Shows suggested utterances grouped by category in an expandable list that stays fully expanded.
 * onCreate reads the category names from one string array and, for each name, loads a matching
 * string array found by deriving a resource name from it. This builds two parallel lists whose
 * indexes line up. onViewCreated hands both lists to the inner adapter, expands every group and
 * consumes group clicks so no group can collapse. The adapter draws group and child rows with one
 * shared helper.
 */
package com.amazon.alexa.sdl.amazonalexaauto.views;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.amazon.alexa.sdl.amazonalexaauto.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThingsToTryViewFragment extends Fragment {
    private static final String ARRAY_STRING = "array";

    /**
     * Suffix of the string array resource names that hold the utterances of each category.
     * These are named according to the name of the category they correspond to.
     */
    private static final String THINGS_TO_TRY_TRAILING_STRING = "_things_to_try";

    private static final String TAG = ThingsToTryViewFragment.class.getSimpleName();

    private ExpandableListView mExpandableListView;
    private List<String> mListHeaderData;
    private List<List<String>> mListChildren;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Category order here fixes the group order, and mListChildren is filled in the same
        // order, so child list i always belongs to header i.
        mListHeaderData = Arrays.asList(getResources().getStringArray(R.array.things_to_try_categories));
        mListChildren = new ArrayList<>();

        for (String thingsToTryHeader : mListHeaderData) {

            /**
             * The utterance suggestions of each category are in a string array named after the category.
             * Spaces and the '/' (forward slash) character are replaced with '_' (underscore) characters
             * and apostrophes are removed, as these cannot be used in a resource name.
             **/
            String localizedResourceName = thingsToTryHeader.toLowerCase()
                    .replace(' ', '_')
                    .replace('/', '_')
                    .replace("\'", "");
            // For example, a header "Music/Radio" becomes "music_radio" and is looked up as the
            // array "music_radio_things_to_try"; "Alexa's Tips" becomes
            // "alexas_tips_things_to_try". If no array has the derived name, getIdentifier returns
            // 0 and the next line throws Resources.NotFoundException, so every category needs a
            // matching array.
            int localizedStringArrayResourceID = getResources().getIdentifier(localizedResourceName +
                            THINGS_TO_TRY_TRAILING_STRING,
                    ARRAY_STRING,
                    getActivity().getPackageName());
            String[] localizedStringArray = getResources().getStringArray(localizedStringArrayResourceID);
            mListChildren.add(Arrays.asList(localizedStringArray));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_things_to_try, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mExpandableListView = view.findViewById(R.id.expandablelistview_things_to_try);
        // Both lists must already be built by onCreate, which runs before this method.
        ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter(mListHeaderData, mListChildren);
        mExpandableListView.setAdapter(expandableListAdapter);
        // Removes the expand and collapse arrow, since groups cannot be collapsed.
        mExpandableListView.setGroupIndicator(null);

        //Expand all the items in the list.
        for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
            // Every group is expanded once here, and the click listener below keeps them open.
            mExpandableListView.expandGroup(i);
        }

        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            //Disable collapsing of the list-groups.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // Returning true consumes the click, so the list never runs its default collapse.
                return true;
            }
        });
    }

    /**
     * Keeps references to the fragment's lists rather than copies; groups.get(i) and
     * children.get(i) must describe the same category.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater layoutInflater;
        private List<String> groups;
        private List<List<String>> children;
        private class ViewHolder {
            private TextView textView;
        }

        public ExpandableListAdapter(List<String> groups, List<List<String>> children) {
            this.groups = groups;
            this.children = children;
            layoutInflater = LayoutInflater.from(ThingsToTryViewFragment.this.getActivity());
        }

        /**
         * Shared by group and child rows. A childPosition of Integer.MIN_VALUE marks a group row,
         * so that value is never a real child index. A new row is inflated only when no recycled
         * view is passed in, and its TextView is cached in a ViewHolder stored as the view's tag.
         * A recycled view reuses that holder, which assumes it came from a layout containing the
         * same TextView id.
         */
        private View getView(int groupPosition,
                             int childPosition,
                             View convertView,
                             ViewGroup parent,
                             int layoutId,
                             int extractedTextViewId) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(layoutId,
                        parent,
                        false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(extractedTextViewId);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //Use an identifier to determine if we need to extract a group or child
            //then take the cached string from the adapter's 2-D text lists.
            if (childPosition == Integer.MIN_VALUE) //identifier
            {
                // Group rows show the category name itself.
                viewHolder.textView.setText(getGroup(groupPosition).toString());
            } else {
                viewHolder.textView.setText(getChild(groupPosition, childPosition).toString());
            }

            return convertView;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return children.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Positions serve as ids. Together with hasStableIds returning true, this holds only
            // while the lists do not change after the adapter is set.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition,
                                 final int childPosition,
                                 boolean isLastChild,
                                 View convertView,
                                 ViewGroup parent) {
            return getView(groupPosition,
                    childPosition,
                    convertView,
                    parent,
                    R.layout.fragment_things_to_try_listitem,
                    R.id.things_to_try_listitem);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return children.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition,
                                 boolean isExpanded,
                                 View convertView,
                                 ViewGroup parent) {
            // Integer.MIN_VALUE tells the shared getView to draw the category header instead of a
            // child.
            return getView(groupPosition,
                    Integer.MIN_VALUE, //Identifier for the group
                    convertView,
                    parent,
                    R.layout.fragment_things_to_try_listgroup,
                    R.id.things_to_try_listheader);

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Utterance rows are display-only and cannot be selected.
            return false;
        }
    }
}
