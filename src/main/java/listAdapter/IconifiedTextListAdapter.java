/*
 * Feeds IconifiedText entries to an Android list view: count, item and id come straight from
 * mItems, and getView either builds an IconifiedTextView for a row or rebinds a recycled one.
 */
package listAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class IconifiedTextListAdapter extends BaseAdapter
{  // This is the "Model"
   private List<IconifiedText> mItems = new ArrayList<IconifiedText>();
   private Context mContext;

   public IconifiedTextListAdapter(Context context) {
      mContext = context;
      }

   public void addItem(IconifiedText it) { mItems.add(it); }
   /**
    * Keeps the caller's own list rather than a copy, so later edits to that list change what the
    * adapter reports.
    */
   public void setListItems(List<IconifiedText> list) { mItems = list;  }
   public int getCount()  { return mItems.size();   }
   public Object getItem(int position) {   return mItems.get(position);   }

   public boolean areAllItemsSelectable() {  return false;   }

   public boolean isSelectable(int position)
   {  try {return mItems.get(position).isSelectable();       }
      catch(IndexOutOfBoundsException aioobe)
         {     return (Boolean) null;    }
   }

   /**
    * Ids are list positions, so an item's id changes when items before it are inserted or removed.
    */
   public long getItemId(int position) { return position;   }

   public View getView(int position, View convertView, ViewGroup parent)
   {  IconifiedTextView btv;
      // Recycled views are cast, so every view passed back must be an IconifiedTextView; rebinding
      // sets only the text and icon, not the selectable flag.
      if (convertView == null)
          { btv = new IconifiedTextView(mContext, mItems.get(position));    }
       else
       { btv = (IconifiedTextView) convertView;  btv.setText(mItems.get(position).getText());
         btv.setIcon(mItems.get(position).getIcon());
       }
       return btv;
   }

}
