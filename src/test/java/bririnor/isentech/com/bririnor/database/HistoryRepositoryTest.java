/*
 * Runs HistoryRepository, taken as a singleton, through one sequence of calls. Type 10 entries are
 * added with insert, and type 11 entries go through replaceLatest, so only the last draft is kept.
 * getExampleAds is expected to list these two kinds newest first and to leave out the type 3
 * entry. Deleting by id returns 1 the first time and 0 once the id is gone.
 */
package bririnor.isentech.com.bririnor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import bririnor.isentech.com.bririnor.entry.DbHistoryEntry;
import bririnor.isentech.com.bririnor.entry.ExampleAdEntry;

@RunWith(RobolectricTestRunner.class)
public class HistoryRepositoryTest {

    /**
     * The content is the title followed by ',b', so getContents is expected to split it on the
     * comma into the title and 'b'.
     */
    private static DbHistoryEntry entry(String title, int type) {
        DbHistoryEntry entry = new DbHistoryEntry();
        entry.setTitle(title);
        entry.setContent(title + ",b");
        entry.setType(type);
        return entry;
    }

    @Test
    public void templatesAndOneDraftAreListedNewestFirst() {
        HistoryRepository history = HistoryRepository.getInstance();
        // An empty repository is expected to give null here, not an empty list.
        assertNull(history.getExampleAds());
        assertEquals(1, history.insert(entry("old", 10)));
        assertEquals(1, history.insert(entry("other", 3)));
        assertEquals(1, history.replaceLatest(entry("draft1", 11)));
        assertEquals(1, history.replaceLatest(entry("draft2", 11)));
        // insert(null) is expected to return -2 rather than throw.
        assertEquals(-2, history.insert(null));

        List<ExampleAdEntry> ads = history.getExampleAds();
        assertEquals(2, ads.size());
        assertEquals("draft2", ads.get(0).getTitle());
        assertEquals("old", ads.get(1).getTitle());
        assertEquals("b", ads.get(1).getContents()[1]);

        assertEquals(1, history.deleteById(ads.get(1).getId()));
        assertEquals(0, history.deleteById(ads.get(1).getId()));
        assertEquals(1, history.queryHistory().size());
    }
}
