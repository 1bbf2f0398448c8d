/*
 * List adapter for TopCharEntry rows, each showing a name, an optional description and a check
 * icon. The icon appears only on rows whose name equals the current filter string. setFilter
 * stores the new filter and redraws the whole list.
 */
package bririnor.isentech.com.bririnor.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import bririnor.isentech.com.bririnor.entry.TopCharEntry;

public class TopCharAdapter extends BaseListAdapter<TopCharEntry> {
    public TopCharAdapter() {
    }

    public void setFilter(String filter) {
        this.filter = filter;
        notifyDataSetChanged();
    }

    private String filter;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_char_choose, null);
        }

        TextView text = (TextView) ViewHolder.get(convertView, R.id.text);
        TextView tvDesc = (TextView) ViewHolder.get(convertView, R.id.textDesc);
        ImageView chooseImg = (ImageView) ViewHolder.get(convertView, R.id.choose);

        // Positions come from getCount, so getItem does not return null here.
        TopCharEntry entry = getItem(position);
        text.setText(entry.getName());
        String desc = entry.getDescription();

        // Visibility is set in both branches because a recycled row may still carry the previous
        // item's state.
        if (TextUtils.isEmpty(desc)) {
            tvDesc.setVisibility(View.GONE);
        } else {
            tvDesc.setText(desc);
            tvDesc.setVisibility(View.VISIBLE);
        }

        updateChooseIcon(chooseImg, entry);

        return convertView;
    }

    /**
     * The icon shows only when the name is non-empty and equals filter; a null filter leaves every
     * icon hidden.
     */
    private void updateChooseIcon(ImageView iv, TopCharEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.getName())) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(entry.getName().equals(filter) ? View.VISIBLE : View.GONE);
        }
    }
}
