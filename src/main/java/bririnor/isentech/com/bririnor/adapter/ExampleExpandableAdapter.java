/*
 * Expandable list adapter in which each group is an ExampleAdEntry shown as a title row, and its
 * children are that entry's content strings with a prefix. Groups whose entry reports hasHighType
 * show a delete view. Clicking it sends the group position, stored as the view's tag, to
 * OnDeleteListener. setEntries keeps the caller's list by reference, and prependEntries and
 * removeEntry then edit that same list in place.
 */
package bririnor.isentech.com.bririnor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import java.util.ArrayList;

import bririnor.isentech.com.bririnor.entry.ExampleAdEntry;

public class ExampleExpandableAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    public interface OnDeleteListener {
        void onDelete(int groupPosition);
    }

    private OnDeleteListener listener;

    public ExampleExpandableAdapter(OnDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up here after
     * the next refresh.
     */
    public void setEntries(ArrayList<ExampleAdEntry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored. New entries, then old ones, go into a temporary list, which
     * is copied back into the existing list object; for example, [A, B] with [C] prepended becomes
     * [C, A, B].
     */
    public void prependEntries(ArrayList<ExampleAdEntry> entries) {
        if (entries != null && entries.size() != 0) {
            ArrayList<ExampleAdEntry> newList = new ArrayList<>();
            newList.addAll(entries);

            if (this.entries != null) {
                newList.addAll(this.entries);
            } else {
                this.entries = new ArrayList<>();
            }

            this.entries.clear();
            this.entries.addAll(newList);

            notifyDataSetChanged();
        }
    }

    public void removeEntry(ExampleAdEntry entry) {
        if (entry != null && entries != null) {
            entries.remove(entry);
            notifyDataSetChanged();
        }
    }

    /**
     * When entries is null, getGroupCount is 0, so every non-negative position returns null.
     */
    public ExampleAdEntry getEntry(int position) {
        return position >= getGroupCount() ? null : entries.get(position);
    }

    private ArrayList<ExampleAdEntry> entries;
    private final String tag = "ExampleAdapter";

    @Override
    public int getGroupCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return entries == null || entries.size() < groupPosition ? 0 : entries.get(groupPosition).getContents().length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupTitle(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildText(groupPosition, childPosition);
    }

    public String getGroupTitle(int groupPosition) {
        return entries == null || groupPosition > entries.size() ? "" : entries.get(groupPosition) == null ? "" : entries.get(groupPosition).getTitle();
    }

    /**
     * Child text is the head char, then the 1-based child number when isAddPosition is true, then
     * the content; for example, head "-", numbering on and child 0 "foo" give "-1foo".
     */
    public String getChildText(int groupPosition, int childPosition) {
        String childText = "";
        if (entries != null && entries.size() >= groupPosition) {
            String[] contents = entries.get(groupPosition) == null ? null : entries.get(groupPosition).getContents();
            if (contents != null && contents.length >= childPosition) {
                childText = entries.get(groupPosition).getHeadChar()
                        + (entries.get(groupPosition).isAddPosition() ? "" + (childPosition + 1) : "")
                        + contents[childPosition];
            }
        }

        return childText;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, which fits hasStableIds returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_title, null);
        }

        TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.item_title);
        View delete = ViewHolder.get(convertView, R.id.delete);
        // Rows are recycled, so the tag, visibility and listener are set again on every bind to
        // match the current group.
        delete.setTag(groupPosition);

        if (getEntry(groupPosition) != null && getEntry(groupPosition).hasHighType()) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(this);
        } else {
            delete.setVisibility(View.GONE);
        }

        if (tvTitle != null)
            tvTitle.setText(getGroupTitle(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad, null);
        }
        TextView text = (TextView) ViewHolder.get(convertView, R.id.item_adtext);

        if (text != null)
            text.setText(getChildText(groupPosition, childPosition));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Reads the Integer tag set in getGroupView and unboxes it into the group position.
        int position = (int) v.getTag();
        if (listener != null) {
            listener.onDelete(position);
        }
    }
}
