package e;

import android.app.Activity;

public class ActivityBase extends Activity {
}
