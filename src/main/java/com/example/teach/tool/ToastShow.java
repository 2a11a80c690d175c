/*
 * Keeps one Toast and reuses it: the first toastShow builds a centered short toast, and later
 * calls swap in new text and show that same Toast again. toastStop cancels it.
 */
package com.example.teach.tool;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastShow {

    private Toast mToast;

    public  ToastShow(Toast toast){
        this.mToast = toast;
    }

    //短吐司；
    public Toast toastShow(CharSequence text, Context context) {
        if (mToast == null) {
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(text);
        }

        mToast.show();
        return mToast;
    }
    public void toastStop()
    {
        if (mToast != null) {
            mToast.cancel();
        }
    }
}
