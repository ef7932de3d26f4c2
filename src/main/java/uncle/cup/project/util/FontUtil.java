/*
 * Applies asset fonts to views through one shared instance. getInstance builds it on the first
 * call and keeps the asset manager from that first context. setFont then loads the named font and
 * applies it to text views, using the semibold font by default.
 */
package uncle.cup.project.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uncle.cup.project.log.Log;

public class FontUtil {
	private static final String TAG = FontUtil.class.getSimpleName();

	private static FontUtil mInstance = null;
	private static Object mInstanceLock = new Object();

	private static AssetManager mAssetManager = null;


	/**singleton*/
	public static FontUtil getInstance(Context ctx) {
		synchronized (mInstanceLock) {
			if (mInstance == null) {
				mInstance = new FontUtil(ctx);
			}
		}
		return mInstance;
	}


	private FontUtil(Context ctx) {
		mAssetManager = ctx.getAssets();

	}

	public void setFont(View view, String fontName) {
		// A missing or unreadable font file is caught and logged, so the view keeps its typeface;
		// views that are not text views are left unchanged.
		try {
			Typeface font = Typeface.createFromAsset(mAssetManager, fontName);
			if (view instanceof TextView){
				((TextView)view).setTypeface(font);
			}
			else if (view instanceof Button) {
				((Button)view).setTypeface(font);
			}
		}
		catch (Exception err) {
			Log.e(TAG, "setFont ", err);
		}
	}
	
	public void setFont(View view) {
		setFont(view, FontEnum.PROXIMANOVA_SEMIBOLD);
	}


}
