/*
 * Checks the delete path of the template screen. A template inserted with type 10 appears among
 * three groups with its delete button visible, while the view at index 3 hides its own. Confirming
 * in the dialog removes the template from both the list and the repository, with a toast.
 */
package bririnor.isentech.com.bririnor.activity;

import static bririnor.isentech.com.bririnor.AppHarness.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ExpandableListView;

import com.isentech.bririnor.routerads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bririnor.isentech.com.bririnor.database.HistoryRepository;
import bririnor.isentech.com.bririnor.entry.DbHistoryEntry;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void aSavedTemplateIsDeletedAfterTheConfirm() {
        DbHistoryEntry template = new DbHistoryEntry();
        template.setTitle("mine");
        template.setContent("x,y");
        template.setType(10);
        HistoryRepository.getInstance().insert(template);
        ExampleActivity examples = Robolectric.setupActivity(ExampleActivity.class);
        ExpandableListView list = examples.findViewById(R.id.lv);
        // The inserted template plus two groups the screen supplies make three.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        View delete = list.getChildAt(0).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.delete).getVisibility());
        delete.performClick();
        // Nothing is deleted until yes is pressed in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals("删除成功", toast());
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // After the only inserted template is removed, getExampleAds returns null.
        assertNull(HistoryRepository.getInstance().getExampleAds());
    }
}
