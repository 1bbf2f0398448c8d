/*
 * Shows each String item as the text of item_adtext in an item_ad row. Rows that Android passes
 * back are reused, and getItem comes from BaseListAdapter.
 */
package bririnor.isentech.com.bririnor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

/**
 * Rows that each show one string.
 */
public class WifiListAdapter extends BaseListAdapter<String> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null root skips the parent's layout params when the row is created.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad, null);
        }
        ((TextView) ViewHolder.get(convertView, R.id.item_adtext)).setText(getItem(position));
        return convertView;
    }
}
