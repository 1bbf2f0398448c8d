/*
 * Resolves the launcher activity from the package manager rather than naming it, and builds it
 * through its full lifecycle. It then waits until device discovery either fills the list or shows
 * the no-devices title. Finally it prints the application class, the activity, the title and every
 * listed address.
 */
package bririnor.isentech.com.bririnor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, with Robolectric as its host: MyApplication, then the
 * manifest's launcher activity, and prints what the first screen holds. Not a test: run it with
 * the device stand-in up, as the README says (mvn -q test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names its component only as a string. The class is therefore loaded by
        // name and narrowed to Activity before it is built.
        Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(first, launch).setup().get();
        TextView title = screen.findViewById(R.id.title);
        ListView devices = screen.findViewById(R.id.lv);
        // Either outcome ends the wait, so the run completes whether or not a Device answers. If
        // neither happens, waitUntil fails after 20 s.
        AppHarness.waitUntil(() -> devices.getCount() > 0 || title.getText().toString().equals(app.getString(R.string.title_noDevices)));

        System.out.println(app.getClass().getSimpleName() + " started " + first.getSimpleName());
        System.out.println("title: " + title.getText());
        for (int i = 0; i < devices.getCount(); i++) {
            System.out.println("device: " + devices.getItemAtPosition(i));
        }
    }
}
