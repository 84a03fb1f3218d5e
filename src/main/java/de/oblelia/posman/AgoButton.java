/*
 * A Button that shows its labels in their given case and carries x, y, w and h fields that start
 * at zero.
 */
package de.oblelia.posman;

import android.content.Context;
import android.widget.Button;

class AgoButton extends Button 
{
	public int x=0;
	public int y=0;
	public int w=0;
	public int h=0;
	
	public AgoButton(Context context)
	{
		super(context);
		
	        setAllCaps(false);
	}
}
