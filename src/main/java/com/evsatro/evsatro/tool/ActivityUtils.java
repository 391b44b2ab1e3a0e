/*
 * Picks a usable Context for UI work and hides the soft keyboard. getActiveContext falls back in
 * order: the given context if it is an unfinished Activity, then the app's tracked current
 * Activity, then the given context if it is not a finishing Activity, and last the connection
 * manager's context. hideKeyboardFromFocus passes the focused EditText on to hideKeyboard.
 */
package com.evsatro.evsatro.tool;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.work.ConnectionManager;

public class ActivityUtils {
    /**
     * Returns any active Context(could be Activity)
     */
    public static Context getActiveContext(Context context) {
        {
            boolean activeActivity = (context instanceof Activity) && !((Activity) context).isFinishing();
            if (activeActivity)
                return context;
        }

        {
            Activity currentActivity = App.getInstance().currentActivity;
            if (currentActivity != null && !currentActivity.isFinishing())
                return currentActivity;
        }

        // Only a non-Activity context, such as an Application, passes this check, because an
        // unfinished Activity was already returned above; a plain context is preferred less than
        // the tracked current Activity.
        if (context != null) {
            boolean activeActivity = !(context instanceof Activity) || !((Activity) context).isFinishing();
            if (activeActivity)
                return context;
        }

        return ConnectionManager.getContext();
    }
    public static void hideKeyboardFromFocus(Activity activity) {
        if (activity == null)
            return;

        View currentFocus = activity.getWindow().getCurrentFocus();
        // Only a focused EditText triggers hiding; any other focused view leaves the keyboard as
        // it is.
        if (currentFocus instanceof EditText) {
            hideKeyboard(activity, currentFocus);
        }
    }

    public static void hideKeyboard(Activity activity, View fromView) {
        if (activity != null && fromView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fromView.getWindowToken(), 0);
            // Clearing focus after hiding keeps the field from holding focus without a keyboard.
            fromView.clearFocus();
        }
    }

}
