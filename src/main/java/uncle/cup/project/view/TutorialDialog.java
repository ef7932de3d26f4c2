/*
 * Full-width dialog pinned to the bottom of the screen that shows a tutorial layout and closes
 * when its tutorial button is tapped. The activity passed in supplies the display size, and the
 * style sets its theme.
 */
package uncle.cup.project.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import uncle.cup.project.R;

public class TutorialDialog extends Dialog implements android.view.View.OnClickListener {

    public Activity mInstance = null;
    public Dialog mDialog = null;
    public Button mBtnYes;
    public Button mBtnNo;

    public TutorialDialog(Activity activity) {
        super(activity, R.style.Dialog_Fullscreen_2);
        this.mInstance = activity;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_tuturial1_dialog);
        findViewById(R.id.mBtnTutorial01).setOnClickListener(this);

        Display d = ((WindowManager) this.mInstance.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Width of the default display, so the dialog spans the screen while its height wraps the
        // content.
        int width = d.getWidth();
        
        Window dialogWindow = getWindow();
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.mInstance);
        builder.setPositiveButton(R.string.tutorial_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
}

/**
 * Clicks from the tutorial button, the only view registered with this listener, close the dialog.
 */
public void onClick(View view) {
    dismiss();
}
}
