/*
 * Model entry for one list row, holding the text, an optional icon and a selectable flag that
 * starts true; entries sort by their text.
 */
package listAdapter;

import android.graphics.drawable.Drawable;

public class IconifiedText implements Comparable<IconifiedText>
{  private String mText = "";
   private Drawable mIcon;
   private boolean mSelectable = true;

   public IconifiedText(String text, Drawable bullet) {
      mIcon = bullet;
      mText = text;
      }

   public boolean isSelectable() { return mSelectable;}
   public void setSelectable(boolean selectable) {mSelectable = selectable;     }
   public String getText() {return mText;     }
   public void setText(String text) {mText = text;}
   public void setIcon(Drawable icon) {mIcon = icon;     }
   public Drawable getIcon() {return mIcon;     }

   /**
    * Uses the case-sensitive lexicographic order of String.compareTo; a null text here raises
    * IllegalArgumentException, while a null text on other fails inside String.compareTo.
    */
   public int compareTo(IconifiedText other) {
      if(this.mText != null) return mText.compareTo(other.getText());
      else throw new IllegalArgumentException();
      }

   }
