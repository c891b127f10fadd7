// Stand-in for androidx.fragment.app.FragmentActivity (androidx.fragment): a plain Activity, the
// parent of the app's BaseActivity.
package androidx.fragment.app;

import android.app.Activity;

/**
 * There is no fragment manager here, unlike androidx.
 */
public class FragmentActivity extends Activity {
}
