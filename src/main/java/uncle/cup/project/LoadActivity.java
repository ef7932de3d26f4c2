/*
 * Activity without a layout of its own; onCreate only logs around the superclass call.
 */
package uncle.cup.project;

import android.app.Activity;
import android.os.Bundle;

import uncle.cup.project.log.Log;

public class LoadActivity extends Activity{
	private static final String TAG = "LoadActivity";
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>onCreate");
		super.onCreate(savedInstanceState);
		Log.d(TAG, "<==onCreate");
	}
}
