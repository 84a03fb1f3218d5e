/*
 * Holds a popup's state in public fields (layouts, list TextViews with matching strings, a colour,
 * Ago entries and counts) and adds no behaviour to PopupWindow.
 */
package de.oblelia.posman;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

class APopWin  extends PopupWindow  
{
   public RelativeLayout poprelay;
   public LinearLayout poplay;
   public TextView[] poplistar;
   public String[] poplisttextar;
   public int popbackcolor;
   public Ago[] popar;
   public int poplistcount;
   public int poplistsize;
   
	public APopWin(Context _context)
	{
		super(_context);
	
	
	}
}
