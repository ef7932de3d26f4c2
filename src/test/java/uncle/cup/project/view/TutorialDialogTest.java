/*
 * Robolectric test that shows TutorialDialog over a bare activity and checks that its window spans
 * the display's width, wraps its height and sits at the bottom, that its image has a drawable, and
 * that its button closes it.
 */
package uncle.cup.project.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uncle.cup.project.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialDialogTest {

    @Test
    public void showsFullWidthAtTheBottomWithItsLayout() {
        // setup() takes the activity through its lifecycle, so it has a window that the dialog can
        // attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TutorialDialog dialog = new TutorialDialog(activity);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The expected value is the display width in pixels, not MATCH_PARENT, so the dialog must
        // set an explicit width.
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), lp.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, lp.height);
        assertEquals(Gravity.BOTTOM, lp.gravity);
        assertNotNull(((ImageView) dialog.findViewById(R.id.mIMVTutorial01)).getDrawable());
        dialog.findViewById(R.id.mBtnTutorial01).performClick();
        assertFalse(dialog.isShowing());
    }
}
