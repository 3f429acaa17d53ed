package ua.jalnedex.nokk.cb.presentation.view.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ua.jalnedex.nokk.cb.R;

/**
 * Toast with a custom layout to display a message to the user.
 */

public class CustomToast extends Toast {
    public CustomToast(Context context){
        super(context);
    }

    /**
     * Makes a toast with the custom layout that shows the given text.
     *
     * @param context  The context to use.  Usually your {@link android.app.Application}
     *                 or {@link android.app.Activity} object.
     * @param text     The text to show.
     * @param duration How long to display the message. Either {@link #LENGTH_SHORT} or
     *                 {@link #LENGTH_LONG}
     *
     */
    public static CustomToast makeText(Context context, String text, int duration) {
        // Inflated without a parent, since a toast supplies its own window. The layout must
        // contain a TextView with the id message.
        View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);

        ((TextView) layout.findViewById(R.id.message)).setText(text);

        // Duration is passed straight through and should be LENGTH_SHORT or LENGTH_LONG.
        CustomToast result = new CustomToast(context);
        result.setView(layout);
        result.setDuration(duration);

        return result;
    }
}
