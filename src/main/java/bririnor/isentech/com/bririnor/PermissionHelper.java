/*
 * Checks one runtime permission for an activity and returns true if it is already granted.
 * Otherwise it starts the system request with code 1101 and returns false, and the answer arrives
 * later through the activity's permission-result callback.
 */
package bririnor.isentech.com.bririnor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {
    public static boolean checkPermission(Activity activity, String permisson){
        boolean isAllowed = false;
        if(ActivityCompat.checkSelfPermission(activity, permisson) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(activity, new String[]{permisson}, 1101);
        }else{
            isAllowed = true;
        }
        return isAllowed;
    }
}
