package bririnor.isentech.com.bririnor;

import static org.junit.Assert.assertEquals;

import com.isentech.bririnor.routerads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void extractFileNameKeepsWhatFollowsTheLastSlash() {
        assertEquals("list.do", MyApplication.extractFileName("http://host/api/list.do"));
        assertEquals("list.do", MyApplication.extractFileName("list.do"));
        assertEquals("", MyApplication.extractFileName("api/"));
        assertEquals("/", MyApplication.extractFileName("/"));
        assertEquals("", MyApplication.extractFileName(null));
    }

    @Test
    public void theFixedChannelFallsBackToTheAppName() {
        MyApplication app = MyApplication.getInstance();
        assertEquals(app.getString(R.string.app_name), app.getAppName());
        assertEquals("DoitAX_001", app.getBuildTag());
    }
}
