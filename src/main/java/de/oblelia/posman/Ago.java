/*
 * A plain data record for one on-screen element: its position, size, rows, possible views, AgoTyp
 * kind, a size value and a parent number.
 */
package de.oblelia.posman;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

class Ago
{
	 public int x;
     public int y;
     public int w;
     public int h;
     public int rows;

public LinearLayout ll;
public TextView titel;
public EditText input;
public AgoButton but;
public TextView text;

public AgoTyp typ;
public View v;


     public int size;
     public int parent;
}
