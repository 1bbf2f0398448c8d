/*
 * Generic BaseAdapter backed by an ArrayList that it owns, leaving getView to subclasses;
 * replaceItems and addItems change the list and refresh the view.
 */
package bririnor.isentech.com.bririnor.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseListAdapter<E> extends BaseAdapter {
    protected boolean loading = false;
    protected ArrayList<E> items = new ArrayList<>();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        // A position past the end returns null instead of throwing; a negative position still
        // throws.
        return position >= getCount() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * A null collection leaves the list empty.
     */
    public void replaceItems(Collection<E> newItems){
        items.clear();
        if(newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void addItems(Collection<E> newItems) {
        if(newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }
}
