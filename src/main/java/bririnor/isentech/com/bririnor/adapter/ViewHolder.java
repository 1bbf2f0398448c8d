/*
 * Gives adapters one static lookup that turns repeated findViewById calls on a recycled row into
 * SparseArray reads.
 */
package bririnor.isentech.com.bririnor.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches a row's child views by id in the row's tag, so each is looked up only once.
 */
public class ViewHolder {
    public static View get(View view, int id) {
        // The cast expects the tag to be unset or a SparseArray that this method stored. Any other
        // tag object throws ClassCastException.
        SparseArray<View> views = (SparseArray<View>) view.getTag();
        if (views == null) {
            views = new SparseArray<>();
            view.setTag(views);
        }
        View child = views.get(id);
        if (child == null) {
            child = view.findViewById(id);
            views.put(id, child);
        }
        return child;
    }
}
