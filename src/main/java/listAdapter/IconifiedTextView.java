/*
 * Builds one horizontal list row in code: an ImageView for the icon followed by a TextView for the
 * label, both sized to their content, over a drawable background resource. The adapter builds each
 * row from an IconifiedText and later reuses it through setText and setIcon, without creating new
 * child views.
 */
package listAdapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import my.pack34.R;

import ua.jalnedex.nokk.cb.presentation.util.AndroidUtilities;

public class IconifiedTextView extends LinearLayout
{  private TextView mText;
   private ImageView mIcon;

   public IconifiedTextView(Context context, IconifiedText aIconifiedText)
   {  super(context);
      this.setOrientation(HORIZONTAL);
      this.setBackgroundResource(R.drawable.main_menu_background_selector);

      mIcon = new ImageView(context);
      mIcon.setImageDrawable(aIconifiedText.getIcon());
      // Top and right padding, scaled through AndroidUtilities, moves the icon down and away from
      // the text.
      mIcon.setPadding(0,AndroidUtilities.dp(6),AndroidUtilities.dp(2),0);
      addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

      mText = new TextView(context);
      mText.setText(aIconifiedText.getText());
      // The one-argument setTextSize takes scaled pixels, so the size 28 follows the user's
      // font-size setting.
      mText.setTextSize(28);
      mText.setTypeface(Typeface.SANS_SERIF);
      mText.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(3), 0, AndroidUtilities.dp(4));

      addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      }

   /**
    * Let the adapter rebind a recycled row to another item.
    */
   public void setText(String words) {mText.setText(words);  }
   public void setIcon(Drawable bullet) {mIcon.setImageDrawable(bullet);    }

} // End of class IconifiedTextView.
