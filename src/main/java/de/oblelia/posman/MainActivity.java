/*
 * Hosts a landscape point-of-sale screen: onStart runs PosmanJni.init on a background thread,
 * handing it this activity, the private data directory, the time-zone offset, the Wi-Fi MAC
 * address and the column count. The desktop is a 12 x 10 GridLayout of buttons kept in agoAr, and
 * popup windows stack in popwinar, each with 256 element slots in popar. The create methods return
 * integer handles that encode where an element lives: 100000 + 100 * row + column on the desktop,
 * and 200000 or 700000 + 1000 * level + slot in a popup. The other methods decode these handles to
 * find the view again and post their view work with runOnUiThread. DestroyWindow and Frage instead
 * block their caller by polling the shared busy flag, and touches and key releases go back through
 * PosmanJni.mouse and PosmanJni.key.
 */
package de.oblelia.posman;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvilia.config.editor.BXLConfigLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import jpos.POSPrinter;
import jpos.config.JposEntry;

public class MainActivity extends Activity {

	/**
	 * Absolute path of the app-private "local" directory. onCreate copies the assets into it, and
	 * it is passed to PosmanJni.init.
	 */
	public String localPath;
	/**
	 * Desktop grid. Its measured width and height set the pixel size of every grid unit used
	 * below.
	 */
	GridLayout mainLayout;
	/**
	 * Started once in onStart. ExitTask ends the app as soon as this thread is no longer alive.
	 */
	public Thread posmanThread;

	/**
	 * Answer of the latest Frage dialog: 0 for the first button, 1 for the second. It is static,
	 * so every instance shares it.
	 */
	static int retFrage;
	/**
	 * Set by DestroyWindow and Frage before they hand work to another thread, and cleared there
	 * when that work is done. Meanwhile the calling thread polls it every 10 ms.
	 */
	public boolean busy;
	/**
	 * first lets the layout listener size the grid on its first call only. first2 keeps onStart
	 * from starting the POSMAN thread and the exit timer more than once.
	 */
	public boolean first, first2;
	/**
	 * Grid size, set to 10 rows and 12 columns in onCreate. Desktop coordinates use 8 units per
	 * column and 3 per row, so 96 x 30 units in all.
	 */
	public static int numOfRow;
	public static int columnCount;
	/**
	 * Popup stack indexed by level. Entry 0 is never filled, so levels 1 to 15 fit the 16 entries.
	 */
	APopWin[] popwinar;
	/**
	 * Pixel size of mainLayout, known only after the first layout pass. Popup geometry divides it
	 * into 96 x 32 units.
	 */
	public int mainWidth, mainHeight;
	/**
	 * Current popup depth, 0 while only the desktop is shown. Most methods use it to choose
	 * between desktop and popup handling, and they copy it before posting UI work because it can
	 * change in the meantime.
	 */
	int popwinlevel;
	/**
	 * Display metrics; setFont scales every text size by heightPixels.
	 */
	DisplayMetrics metrics;
	/**
	 * Desktop cells as agoAr[column][row]. size is 0 for a hidden or zero-span cell, 1 for a
	 * single cell and 2 for a cell spanning more than one.
	 */
	Ago[][] agoAr;
	
	/**
	 * Logical name stored by the printer method on op 0 and used when it opens the printer.
	 */
	String posPrinterLogicalName;
	POSPrinter posPrinter;

	/**
	 * Builds the 12 x 10 button grid with a waiting message, registers the one-shot sizing
	 * listener and the full-screen listener, and copies the bundled assets into localPath. The
	 * grid has to exist here, because the layout listener and every desktop method read agoAr.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("on Create");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		System.out.println(System.getProperty("java.library.path"));

		getActionBar().hide();

		mainLayout = findViewById(R.id.mainLayout);
		columnCount = 12;
		numOfRow = 10;
		mainLayout.setColumnCount(columnCount);
		mainLayout.setRowCount(numOfRow);
		System.out.println("numofcol " + columnCount);
		System.out.println("numofrow " + numOfRow);

		first = true;
		first2 = true;
		busy = false;

		// fühlen Button Größe
		ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			// Called after every layout pass, but it does its work only while first is true.
			public void onGlobalLayout() {
				int ww, hh;
				if (first) {
					System.out.println("Global Listener");
					metrics = getApplicationContext().getResources()
							.getDisplayMetrics();
					mainWidth = mainLayout.getWidth();
					System.out.println("mainWidth " + mainWidth);
					mainHeight = mainLayout.getHeight();
					System.out.println("mainHeight " + mainHeight);
					int cc = mainLayout.getColumnCount();
					int rr = mainLayout.getRowCount();
					// Each cell gets an equal share minus 2 px, and the 1 px margins give that
					// back. A 1200 px wide grid with 12 columns gives 100 px cells holding 98 px
					// buttons.
					ww = mainWidth / cc;
					hh = mainHeight / rr;
					GridLayout.LayoutParams layoutParams;
					for (int x = 0; x < cc; x++) {
						for (int y = 0; y < rr; y++) {
							layoutParams = (GridLayout.LayoutParams) agoAr[x][y].but
									.getLayoutParams();
							if (layoutParams != null) {
								layoutParams.width = ww - 2;
								layoutParams.height = hh - 2;
								layoutParams.setMargins(1, 1, 1, 1);
								agoAr[x][y].but.setLayoutParams(layoutParams);
							}
						}
					}
				}
				// Cleared after the first call, so later layout passes do not apply these sizes
				// again.
				first = false;
			}
		};

		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		final View dv = getWindow().getDecorView();
		dv.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int arg0) {
				System.out.println("here we are");
				// Reapplies full screen each time the system bars come back.
				dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		});

		// Sixteen popup levels; CreateWindow fills them from index 1 upward.
		popwinar = new APopWin[16];

		popwinlevel = 0;
		agoAr = new Ago[columnCount][numOfRow];
		for (int i = 0; i < columnCount; i++) {
			for (int j = 0; j < numOfRow; j++) {
				// Each cell gets its own button that remembers its column and row. RestyleButton
				// checks them against the cell it decodes from a handle.
				AgoButton butt = new AgoButton(MainActivity.this);
				butt.x = i;
				butt.y = j;
				// Cell (4,5) carries the waiting message and spans four columns. Cells (5,5) to
				// (7,5) therefore get a zero span and size 0 to make room.
				if ((i == 4) && (j == 5)) {
					butt.setText("Bitte warten. POSMAN initialisiert die Datenbank...");
					butt.setTextColor(Color.parseColor("#000000"));
					butt.setBackgroundColor(Color.parseColor("#ffffff"));
				} else {
					butt.setBackgroundResource(R.drawable.posman);
				}
				butt.setTextColor(Color.parseColor("#000000"));
				agoAr[i][j] = new Ago();
				agoAr[i][j].but = butt;
				agoAr[i][j].size = 1;
				agoAr[i][j].typ = AgoTyp.AGOBUTTON;
				GridLayout.Spec rowSpec = GridLayout.spec(j, 1);
				GridLayout.Spec colSpec = GridLayout.spec(i, 1);
				if ((i == 4) && (j == 5)) {
					colSpec = GridLayout.spec(i, 4);
					agoAr[i][j].size = 2;
				} else if ((i >= 4) && (i <= 7) && (j == 5)) {
					colSpec = GridLayout.spec(i, 0);
					agoAr[i][j].size = 0;
				}
				GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(
						rowSpec, colSpec);
				layoutParams.setGravity(Gravity.FILL);

				mainLayout.addView(butt, layoutParams);
				// A touch on cell (i, j) is reported in the 96 x 30 unit system, one unit inside
				// the cell's corner. Cell (2,3) sends x 17 and y 10.
				buttonEffect(butt, 1 + (i * 8), 1 + (j * 3));
			}
		}

		// Datenbank und wizard kopieren

		File outFile = null;
		AssetManager am = getAssets();
		InputStream in = null;
		OutputStream out = null;

		String dbn = "posman.sqlite";
		String wiz = "wizard_android.xml";
		String super_exp = "super.exp";
		String standard_exp = "standard.exp";
		String profile_exp = "profile.exp";

		localPath = getApplicationContext().getDir("local", Context.MODE_PRIVATE)
				.getAbsolutePath();
		System.out.println(localPath);

		// The database is copied only when it is missing, so data written by earlier runs is kept.
		// The four other assets are deleted and copied again on every start.
		outFile = new File(localPath, dbn);
		if (outFile.exists()) {
			System.out.println(dbn + " exists");
		} else {
			try {
				System.out.println("copy " + dbn);
				in = am.open(dbn);
				out = new FileOutputStream(outFile);
				copyFile(in, out);
			} catch (IOException e) {
				// A failed copy is only logged, and startup goes on.
				Log.e("tag", "Failed to copy asset file: " + dbn, e);
			}

		}

		outFile = new File(localPath, wiz);
		if (outFile.exists()) {
			outFile.delete();
		}
		try {
			System.out.println("copy " + wiz);
			in = am.open(wiz);
			out = new FileOutputStream(outFile);
			copyFile(in, out);
		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file: " + wiz, e);
		}

		outFile = new File(localPath, super_exp);
		if (outFile.exists()) {
			outFile.delete();
		}
		try {
			System.out.println("copy " + super_exp);
			in = am.open(super_exp);
			out = new FileOutputStream(outFile);
			copyFile(in, out);
		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file: " + super_exp, e);
		}

		outFile = new File(localPath, standard_exp);
		if (outFile.exists()) {
			outFile.delete();
		}
		try {
			System.out.println("copy " + standard_exp);
			in = am.open(standard_exp);
			out = new FileOutputStream(outFile);
			copyFile(in, out);
		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file: " + standard_exp, e);
		}

		outFile = new File(localPath, profile_exp);
		if (outFile.exists()) {
			outFile.delete();
		}
		try {
			System.out.println("copy " + profile_exp);
			in = am.open(profile_exp);
			out = new FileOutputStream(outFile);
			copyFile(in, out);
		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file: " + profile_exp, e);
		}
	}

	/**
	 * Reads the display metrics, the time-zone offset and the Wi-Fi MAC address. On the first
	 * start only, it then launches PosmanJni.init with these on posmanThread and starts the exit
	 * watch. The metrics are read before the thread starts, so setFont already has them when the
	 * thread's calls reach it.
	 */
	@Override
	protected void onStart() {
		System.out.println("on Start");
		super.onStart();

		metrics = getApplicationContext().getResources().getDisplayMetrics();

		// Zeitzone

		int timeZoneOffset = TimeZone.getDefault().getOffset(
				System.currentTimeMillis());
		// The offset is in seconds and includes DST only while it is in force: 3600000 ms in a
		// winter and 7200000 ms in a summer of Central Europe give 3600 and 7200.
		timeZoneOffset /= 1000;
		System.out.println("timezone offset " + timeZoneOffset);

		// MacAdresse

		WifiManager wimgr = (WifiManager) getSystemService(WIFI_SERVICE);
		// Stays "0" when there is no Wi-Fi service. It is passed to the POSMAN thread as mac.
		String macAdress = "0";
		if (wimgr != null) {
			WifiInfo wiinfos = wimgr.getConnectionInfo();
			macAdress = wiinfos.getMacAddress();
		}
		System.out.println("Mac adress " + macAdress);

		// Bluetooth

		String btAdress = "0";
		// The Bluetooth address is only printed and goes nowhere else.
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter != null) {
			btAdress = mAdapter.getAddress();
		}
		System.out.println("bluetooth adress " + btAdress);

		if (first2) {
			// Copied into final locals so the anonymous Runnable can capture them.
			final int offset = timeZoneOffset;
			final String mac = macAdress;
			posmanThread = new Thread(new Runnable() {

				@Override
				public void run() {
					PosmanJni.init(localPath, MainActivity.this, offset, mac, columnCount);
				}
			});
			posmanThread.start();
			first2 = false;

			// regelmäßig kontrollieren, ob der posman-Thread läuft. Wenn nicht, App beenden

			Timer timerR = new Timer();
			// Checks the POSMAN thread every second; once it has ended, the activity finishes and
			// the process exits. One timer watches the thread for the activity's whole life.
			timerR.scheduleAtFixedRate(new ExitTask(this), 0, 1000);
		}

		// fullscreen

		View decorView = getWindow().getDecorView();
		// Hides the status bar again each time the activity becomes visible.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
	}

	/**
	 * Queues the landscape reminder dialog on every stop. Its answer is not used; only the shown
	 * dialog matters, and the activity stops normally while the helper thread waits.
	 */
	@Override
	protected void onStop() {
		System.out.println("on Stop");
		// Asks on a thread of its own, so this callback does not wait for OK.
		new Thread(new Runnable() {
			public void run() {
				Frage("Bitte POSMAN im Querformat starten", "OK", "");
			}
		}).start();
		super.onStop();
	}

	/**
	 * Sends the Unicode character of every released key to PosmanJni.key; a key without a
	 * character gives 0. Returning true keeps every key release away from the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		System.out.println("keyboard " + keyCode + " " + event.getUnicodeChar());
		PosmanJni.key(event.getUnicodeChar());
		return true;
	}

	/**
	 * Installs a touch listener that acts on finger down only: it fades the view to half opacity,
	 * plays the click sound and reports x and y through PosmanJni.mouse. Returning false leaves
	 * the event unconsumed, so the button's own press handling still runs. The coordinates are
	 * fixed when the listener is made.
	 */
	static void buttonEffect(View button, final int x, final int y) {
		button.setOnTouchListener(new View.OnTouchListener() {
			// One animation object per listener, reused on every touch.
			private AlphaAnimation ani = new AlphaAnimation(1F, 0.5F);

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					v.startAnimation(ani);
					v.playSoundEffect(SoundEffectConstants.CLICK);

					System.out.println("Button effect x " + x + " y " + y);
					PosmanJni.mouse(x, y);
					break;
				}
				return false;
			}
		});
	}

	// Window

	int CreateWindow(int x, int y, int w, int h, String titel, boolean modal,
			boolean css, boolean focus, String backcolor) {
		// Pushes a new popup. The level and a popup object with 256 empty slots are set up at once
		// on the calling thread, so slots can be taken before the UI thread has built the views.
		// The views are a title line above a RelativeLayout in backcolor, and every popup element
		// is placed in it by margins. The result is always 300000.
		System.out.println("Main create window " + x + " " + y + " " + w + " "
				+ h);
		popwinlevel++;
		final int pwl = popwinlevel;
		Context ctx = mainLayout.getContext();
		popwinar[pwl] = new APopWin(ctx);
		popwinar[pwl].popar = new Ago[256];

		System.out.println("inc popwinlevel -->" + popwinlevel);

		runOnUiThread(new Runnable() {
			public void run() {

				try {
					TextView poptitel = new TextView(ctx);
					poptitel.setTextColor(Color.parseColor("#000000"));

					popwinar[pwl].poplay = new LinearLayout(
							mainLayout.getContext());
					popwinar[pwl].poplay.setOrientation(LinearLayout.VERTICAL);
					popwinar[pwl].poplay.addView(poptitel);
					popwinar[pwl].setContentView(popwinar[pwl].poplay);

					poptitel.setText(titel);
					poptitel.setBackgroundResource(R.drawable.rand);

					popwinar[pwl].poprelay = new RelativeLayout(
							mainLayout.getContext());

					RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);

					popwinar[pwl].poprelay.setBackgroundColor(Color
							.parseColor(backcolor));
					popwinar[pwl].popbackcolor = Color.parseColor(backcolor);

					popwinar[pwl].poplay
							.addView(popwinar[pwl].poprelay, mLayoutParams);

					popwinar[pwl].showAtLocation(mainLayout, Gravity.CENTER, 0,
							0);

					// Sizes the popup to the measured grid, so it covers the whole desktop.
					popwinar[pwl].update(0, 0, mainWidth, mainHeight);

					// Each popup holds at most one list of up to 256 text rows. CreateList fills
					// poplistar, and the list methods keep the texts in poplisttextar.
					popwinar[pwl].poplistar = new TextView[256];
					popwinar[pwl].poplisttextar = new String[256];
					popwinar[pwl].poplistsize = 0;
					popwinar[pwl].poplistcount = 0;

				} catch (Exception e) {
					Log.e("tag", "Create Window", e);
				}
			}
		});

		return 300000;
	}

	/**
	 * Pops the topmost popup. The level is lowered at once, so later calls target the window
	 * below, and the UI thread then clears every slot and dismisses the popup while the caller
	 * waits on busy. The top level is always the one removed, whatever iwin holds. At level 0
	 * nothing is posted and the method returns at once.
	 */
	void DestroyWindow(int iwin) {
		System.out.println("Destroy popup window iwin " + iwin);
		if (popwinlevel > 0) {
			final int pwl = popwinlevel;
			popwinlevel--;
			busy = true;
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						System.out.println("Destroy popup window pwl " + pwl);
						for (int i = 0; i < 256; i++) {
							if (popwinar[pwl].popar[i] != null) {
								if (popwinar[pwl].popar[i].text != null) {
									popwinar[pwl].popar[i].text = null;
								}
								if (popwinar[pwl].popar[i].but != null) {
									popwinar[pwl].popar[i].but = null;
								}
								if (popwinar[pwl].popar[i].input != null) {
									popwinar[pwl].popar[i].input = null;
								}
								if (popwinar[pwl].popar[i].ll != null) {
									popwinar[pwl].popar[i].ll = null;
								}
							}
							if (popwinar[pwl].popar[i] != null) {
								System.out.println("des win pwl " + pwl + " Slot "
										+ i + " free");
								popwinar[pwl].popar[i] = null;
							}
						}
						popwinar[pwl].popar = null;
						popwinar[pwl].dismiss();
						busy = false;
					} catch (Exception e) {
						Log.e("tag", "Destroy Window Exception", e);
					}
				}
			});
		}
		// Must run off the UI thread: on the UI thread this loop would spin before the posted work
		// could ever run.
		while (busy) {
			SystemClock.sleep(10);
		}
	}

	// Button

	int CreateButton(final String text, final int _x, final int _y,
			final int _w, final int _h) {
		// Creates a button in the top popup and returns its handle, or, when no popup is open,
		// relabels the desktop cell at that position. For a popup, positions are in a 96 x 32 unit
		// grid. The slot is taken now, and the view is built later on the UI thread and stored in
		// that slot.
		System.out.println("java createbutton " + text);
		int erg;
		if (popwinlevel > 0) {
			final int pwl = popwinlevel;
			final int slot = getSlot(AgoTyp.AGOBUTTON);
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						AgoButton b = new AgoButton(mainLayout.getContext());
						b.x = _x;
						b.y = _y;
						// Width and height are the difference between the rounded positions of
						// both edges, minus 1 px, so neighbours meet with a 1 px gap. With
						// mainWidth 1000, _x 3 and _w 5, the left edge is 31, the right edge 83
						// and the width 51.
						b.w = (_w + _x) * mainWidth / 96;
						b.w -= (_x * mainWidth / 96) + 1;
						b.h = (_h + _y) * mainHeight / 32;
						b.h -= (_y * mainHeight / 32) + 1;
						RelativeLayout.LayoutParams vlayoutParams;
						vlayoutParams = new RelativeLayout.LayoutParams(b.w,
								b.h);
						vlayoutParams.leftMargin = _x * mainWidth / 96;
						vlayoutParams.topMargin = _y * mainHeight / 32;
						b.setText(text);
						b.setIncludeFontPadding(false);
						b.setPadding(0, 2, 0, 2);

						b.setLayoutParams(vlayoutParams);
						b.setTransformationMethod(null);
						// If a drawable is named after the text, it becomes the background;
						// getTouchId returns 0 otherwise.
						int resid = getTouchId(text);
						if (resid > 0) {
							b.setBackgroundResource(resid);
						}
						b.setTextColor(Color.parseColor("#000000"));

						popwinar[pwl].poprelay.addView(b);

						// Popup touches report _x + 1 and _y, unlike the cell-based numbers of the
						// desktop.
						buttonEffect(b, _x + 1, _y);
						popwinar[pwl].popar[slot].but = b;
					} catch (Exception e) {
						Log.e("cbe", "Create Button Window Exception pwl "
								+ pwl + " slot " + slot, e);
						if (popwinar[pwl] == null) {
							Log.e("pwl",
									"Create Button Window Exception popwinarpwl null",
									e);
						}
						if (popwinar[pwl].popar[slot] == null) {
							Log.e("slot",
									"Create Button Window Exception poparslot null",
									e);
						}
					}
				}
			});
			// Example: slot 2 of popup level 1 gives 201002.
			erg = 200000 + pwl * 1000 + slot;
		} else {
			// Desktop handle: the grid cell is (_x / 8, _y / 3) and the handle holds column + 100
			// * row. With _x 16 and _y 6 it is 100000 + 200 + 2 = 100202. RestyleButton reads that
			// back as x = 100202 % 100 = 2 and y = 100202 % 100000 / 100 = 2; _y 7 gives the same.
			erg = 100000 + _y / 3 * 100 + _x / 8;
			runOnUiThread(new Runnable() {
				public void run() {
					Button curbut;
					int xx = _x / 8;
					int yy = _y / 3;
					try {
						System.out.println("Main create button " + xx + " " + yy);
						// Only the label changes here, at 9 scaled pixels. The size is stored in
						// the cell, and the restyle methods do the spanning.
						if (xx < columnCount && yy < numOfRow) {
							curbut = agoAr[xx][yy].but;
							curbut.setText(text);
							curbut.setIncludeFontPadding(false);
							curbut.setTextSize(9);
						}
						agoAr[xx][yy].typ = AgoTyp.AGOBUTTON;
						agoAr[xx][yy].w = _w;
						agoAr[xx][yy].h = _h;
					} catch (Exception e) {
						Log.e("tag", "Create Button Desktop Exception", e);
					}
				}
			});
		}
		return erg;
	}

	// Bild auf Button

	void RestyleButton(final int ibut, final String image, final String text,
			final String backcolor, final int _w, final int _h,
			final char iconfont) {
		// Changes the text, font and background of a button found by its handle. A popup handle
		// (200000 and up while a popup is open) only gets font, text and image. A desktop handle
		// can also take a new span, from _w and _h in 96 x 30 units.
		if (popwinlevel > 0 && ibut >= 200000) {
			runOnUiThread(new Runnable() {
				public void run() {
					int i1 = ibut - 200000;
					int pwl1 = i1 / 1000;
					int slot = i1 % 1000;
					try {
						System.out.println("Window restyle button " + slot + " "
								+ image);
						setFont(popwinar[pwl1].popar[slot].but, iconfont);
						popwinar[pwl1].popar[slot].but.setText(text);
						if (image != "") {
							int resid = getTouchId(image);
							if (resid > 0) {
								popwinar[pwl1].popar[slot].but
										.setBackgroundResource(resid);
							}
						}
					} catch (Exception e) {
						Log.e("tag", "Restyle Button Window Exception pwl "
								+ pwl1 + " slot " + slot, e);
					}
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					AgoButton curbut;
					int resid;
					try {
						System.out.println("Main restyle button " + image +" "+ text+" "+backcolor);
						int x = ibut % 100;
						int y = ibut % 100000 / 100;

						curbut = agoAr[x][y].but;
						// A mismatch is only printed, and the cell decoded from the handle is
						// still used.
						if (x != curbut.x || y != curbut.y) {
							System.out.println("ERROR x<>x y<>y " + x + " "
									+ curbut.x + " " + y + " " + curbut.y);
						}
						resid = getTouchId(image);
						if (resid > 0) {
							curbut.setBackgroundResource(resid);
						}

						// Sizes are turned into cells: _w 16 and _h 6 give a 2 x 2 span, and any
						// _w below 8 hides the button.
						int xx = _w / 8;
						int yy = _h / 3;

						System.out
								.println("restyle button  x " + x + " y " + y + " w "
										+ xx + " h " + yy);

						agoAr[curbut.x][curbut.y].typ = AgoTyp.AGOBUTTON;
						agoAr[x][y].h = yy;
						if (xx == 0) {
							curbut.setVisibility(View.INVISIBLE);
							agoAr[x][y].size = 0;
						} else {
							// Because && binds before ||, the layout changes in three cases: a
							// single cell grows past one cell, a hidden cell comes back, or a
							// spanning cell shrinks to 1 x 1. A single cell that stays single
							// keeps its old layout, and so does a spanning cell that only changes
							// its span.
							if ((xx > 1 || yy > 1) && agoAr[x][y].size < 2
									|| agoAr[x][y].size == 0
									|| (xx == 1 && yy == 1)
									&& agoAr[x][y].size == 2) {
								curbut.setVisibility(View.VISIBLE);
								GridLayout.LayoutParams layoutParams;
								layoutParams = (GridLayout.LayoutParams) curbut
										.getLayoutParams();
								System.out.println("x = " + curbut.x + " y = "
										+ curbut.y);

								GridLayout.Spec colSpec = GridLayout.spec(
										curbut.x, xx);
								layoutParams.columnSpec = colSpec;
								GridLayout.Spec rowSpec = GridLayout.spec(
										curbut.y, yy);
								layoutParams.rowSpec = rowSpec;
								layoutParams.setGravity(Gravity.FILL);

								curbut.setLayoutParams(layoutParams);
								agoAr[x][y].size = 1;
								if (xx > 1 || yy > 1) {
									agoAr[x][y].size = 2;
								}
							}
						}

						curbut.setText(text);
						curbut.setPadding(2, 2, 2, 2);
						setFont(curbut, iconfont);
					} catch (Exception e) {
						Log.e("tag", "Restyle Button Desktop Exception", e);
					}
				}
			});
		}
	}

	// List
	void RestyleListButton(final int ibut, final String titel,
			final String text, final String backcolor, final String titcolor,
			final char iconfont, final int _w, final int _h, int fontWidth,
			boolean select) {

		// Turns a desktop cell into a list, or updates an existing one, while no popup is open. A
		// cell that is still a button and is given more than one cell is replaced by a vertical
		// LinearLayout at the same child index of mainLayout. The layout holds a title line in
		// backcolor and rowCount empty rows. The rows are filled by ChangeTextListButton, which
		// posts its own runnable and so runs after this one.
		if (popwinlevel <= 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int i, xx, yy, x, y, rowCount, pos;
					AgoButton curbut;
					try {
						x = ibut % 100;
						y = ibut % 100000 / 100;

						curbut = agoAr[x][y].but;
						if (x != curbut.x || y != curbut.y) {
							System.out.println("ERROR x<>x y<>y " + x + " "
									+ curbut.x + " " + y + " " + curbut.y);
						}
						System.out.println("Main restyle list button " + titel +" "+ backcolor);
						System.out.println("x = " + curbut.x + " y = "
								+ curbut.y);

						agoAr[x][y].w = _w;
						agoAr[x][y].h = _h;

						xx = _w / 8;
						yy = _h / 3;
						System.out.println("w = " + xx + " h = " + yy);
						// An existing list only gets a new title. Its rows, span and row count
						// stay as they were first built.
						if ((xx > 1 || yy > 1)
								&& agoAr[x][y].typ == AgoTyp.AGOLIST
								&& agoAr[x][y].titel != null) {
							agoAr[x][y].titel.setText(titel);
							agoAr[x][y].titel.setTextColor(Color
									.parseColor("#000000"));
							agoAr[x][y].titel
									.setBackgroundColor(myColor(backcolor));
						}
						if ((xx > 1 || yy > 1)
								&& agoAr[x][y].typ == AgoTyp.AGOBUTTON) {
							System.out.println("Main restyle list create list ");
							GridLayout.LayoutParams layoutParams;

							LinearLayout ll = new LinearLayout(MainActivity.this);
							LinearLayout.LayoutParams lp;
							agoAr[x][y].ll = ll;
							ll.setOrientation(LinearLayout.VERTICAL);

							TextView tv0 = new TextView(MainActivity.this);
							tv0.setText(titel);
							tv0.setTextColor(Color.parseColor("#000000"));
							tv0.setBackgroundColor(myColor(backcolor));
							setFont(tv0, 'n');
							lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, 0, 0, 1);
							lp.gravity = Gravity.LEFT | Gravity.FILL_HORIZONTAL;
							ll.addView(tv0, lp);
							agoAr[x][y].titel = tv0;

							lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.FILL;
							// The row count follows the font: three rows per grid row normally,
							// one for 'b' and 'g', and four for 's'. Example: _h 6 with 'n' gives
							// yy 2 and 6 rows, and on a 600 px grid each row is 6 * 600 / 30 / 6 =
							// 20 px.
							rowCount = yy * 3;
							if (iconfont == 'b' || iconfont == 'g') {
								rowCount = yy * 1;
							}
							if (iconfont == 's') {
								rowCount = yy * 4;
							}
							agoAr[x][y].rows = rowCount;
							lp.height = _h * mainHeight / 30 / rowCount;
							int hh = _h * mainHeight / 30 / rowCount;
							System.out.println("Main restyle list hh " + hh
									+ " rows" + rowCount + " _h " + _h + " mh "
									+ mainHeight);

							for (i = 1; i <= rowCount; i++) {
								TextView tv = new TextView(MainActivity.this);
								tv.setText("");
								tv.setTextColor(Color.parseColor("#000000"));
								tv.setBackgroundColor(Color.parseColor("#ffffff"));
								tv.setSingleLine(true);
								setFont(tv, iconfont);
								ll.addView(tv, lp);
							}

							// The list takes over the button's grid parameters with the new span,
							// so it keeps the same cell position.
							layoutParams = (GridLayout.LayoutParams) curbut
									.getLayoutParams();
							GridLayout.Spec colSpec = GridLayout
									.spec(x, xx);
							layoutParams.columnSpec = colSpec;
							GridLayout.Spec rowSpec = GridLayout
									.spec(y, yy);
							layoutParams.rowSpec = rowSpec;
							layoutParams.setGravity(Gravity.FILL);
							ll.setLayoutParams(layoutParams);
							agoAr[x][y].typ = AgoTyp.AGOLIST;

							// Inserting at the same index keeps the child order of the grid. If
							// the button is not a child of mainLayout, the list is not inserted.
							pos = mainLayout.indexOfChild(curbut);
							System.out.println("Main restyle List index " + pos);
							if (pos >= 0) {
								mainLayout.removeView(curbut);
								mainLayout.addView(ll, pos);
							}
						}

						ChangeTextListButton(ibut, text, titcolor);
						System.out.println("Restyle List ende");
					} catch (Exception e) {
						Log.e("posman error", "restyle List button exception",
								e);
					}
				}
			});
		}
	}

	/**
	 * Fills the rows of a desktop list from text. Its first line holds tab-separated column specs
	 * such as "5l" or "4r": a width, then 'l' for left alignment or any other letter for right.
	 * Each following line holds the tab-separated fields of one row. Data line i goes to child i,
	 * since child 0 is the title, and rows without a data line are cleared. Only AGOLIST cells are
	 * touched.
	 */
	void ChangeTextListButton(final int ibut, final String text,
			final String titcolor) {

		if (popwinlevel <= 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int x, y, colno, len;
					TextView tv;
					try {
						x = ibut % 100;
						y = ibut % 100000 / 100;
						if (agoAr[x][y].typ == AgoTyp.AGOLIST) {
							String[] ss, fs;
							ss = text.split("\n");
							fs = ss[0].split("\t");
							LinearLayout ll;
							ll = agoAr[x][y].ll;
							colno = 0;
							int rowCount = agoAr[x][y].rows;
							
							for (int i = 1; i <= rowCount; i++) {
								tv = (TextView) ll.getChildAt(i);
								len = 0;
								if (i == 1) {
									// The character count is measured once, from the first row's
									// font and the stored width _w (see calcFontW).
									colno = calcFontW(tv, agoAr[x][y].w);
								}
								if (tv != null) {
									if (i < ss.length) {
										String[] ds;
										ds = ss[i].split("\t");
										String rowText = "";
										for (int j = 0; (j < fs.length)
												&& (j < ds.length); j++) {
											String fss = fs[j];
											int fw = fss.length();
											char align = fss.charAt(fw - 1);
											fss = fss.substring(0, fw - 1);
											// A spec that is empty or not a number throws here.
											// The catch below logs it, and the remaining rows keep
											// their old text.
											int k = Integer.parseInt(fss);
											
											// letzte Spalte füllt die restliche Breite
											if ((j == fs.length - 1)
													&& (len < colno)) {
												// Example on each data row, with colno 20 and
												// spec "5l\t4r": the first field uses 5 characters
												// plus a space (len 6), so the last column widens to
												// 14.
												k = colno - len;
											}
											if (align == 'l') {
												fss = "%-" + k + "s";
											} else {
												fss = "%" + k + "s";
											}

											// Pads each field to k characters and cuts longer
											// ones, so every column keeps its width. "abcdef" in a
											// 4r column becomes "abcd".
											String cell = String.format(fss, ds[j]);
											if (cell.length() > k) {
												cell = cell.substring(0, k);
											}
											if (j > 0) {
												rowText += " ";
											}
											rowText += cell;
											// Counts the width plus the separating space, which
											// the stretch of the last column subtracts.
											len += k + 1;
										}
										tv.setText(rowText);
									} else {
										tv.setText("");
									}
									tv.setTextColor(Color.parseColor("#000000"));
									tv.setBackgroundColor(Color
											.parseColor("#ffffff"));
								}
							}
						}
					} catch (Exception e) {
						Log.e("posman error", "Changetext List button exception",
								e);
					}
				}
			});
		}

	}

	/**
	 * Marks the selected data row of a desktop list. row is 0-based and maps to child row + 1.
	 * With |nor| above 1 the following row is marked too, a negative nor uses #cccccc instead of
	 * #aaaaff, and a negative row clears every mark.
	 */
	void ButtonSelectListRow(final int ibut, final int row, final int nor) {

		System.out.println("Java Button Select List Row " + row + " nor " + nor);
		if (popwinlevel <= 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int x, y, skip;
					TextView tv2;
					try {
						int plainColor = Color.parseColor("#ffffff");
						int markColor;
						if (nor < 0) {
							markColor = Color.parseColor("#cccccc");
						} else {
							markColor = Color.parseColor("#aaaaff");
						}

						x = ibut % 100;
						y = ibut % 100000 / 100;
						skip = Math.abs(nor);
						if (agoAr[x][y].typ == AgoTyp.AGOLIST) {
							LinearLayout ll;
							ll = agoAr[x][y].ll;
							int rowCount = agoAr[x][y].rows;
							for (int i = 1; i <= rowCount; i++) {
								tv2 = (TextView) ll.getChildAt(i);
								if (row >= 0 && (i - 1) == row) {
									tv2.setBackgroundColor(markColor);
								} else if (row >= 0 && skip > 1
										&& (i - 1) == (row + 1)) {
									tv2.setBackgroundColor(markColor);
								} else {
									tv2.setBackgroundColor(plainColor);
								}
							}
						}
					} catch (Exception e) {
						Log.e("posman error", " Select List row exception", e);
					}
				}
			});
		}
	}

	/**
	 * Removes a popup button by its handle and frees its slot for getSlot. While no popup is open
	 * nothing happens, so desktop buttons stay in place.
	 */
	void DestroyButton(final int ibut) {
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int i1 = ibut - 200000;
					int pwl1 = i1 / 1000;
					int slot = i1 % 1000;
					try {
						System.out.println("Window destroy button " + slot);
						if (popwinar[pwl1].popar[slot] != null) {
							if (popwinar[pwl1].popar[slot].but != null) {
								popwinar[pwl1].poprelay
										.removeView(popwinar[pwl1].popar[slot].but);
							}
							if (popwinar[pwl1].popar[slot].but != null) {
								popwinar[pwl1].popar[slot].but = null;
							}
						}
						if (popwinar[pwl1].popar[slot] != null) {
							System.out.println("des but pwl " + pwl1 + " Slot "
									+ slot + " free");
							popwinar[pwl1].popar[slot] = null;
						}
					} catch (Exception e) {
						Log.e("posman error", "Destroy Button exception", e);
					}
				}
			});
		}
	}

	// List
	int CreateList(final int lines, final int _x, final int _y, final int _w,
			final int _h, final int nrows, boolean multi, boolean css) {
		// Builds the list of the topmost popup: a vertical LinearLayout of text rows, each _h /
		// nrows units high, placed by margins like the other popup elements. A popup keeps only
		// one list, so neither the returned 400000 nor the ilist argument of the list methods
		// picks a list. They all work on poplistar of the current top popup. nrows must be between
		// 1 and 255.
		System.out.println("Java Create List y " + _y + " h " + _h
				+ " nrows " + nrows);
		if (popwinlevel > 0) {
			final int pwl = popwinlevel;
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						int l1;

						LinearLayout ll = new LinearLayout(MainActivity.this);
						ll.setOrientation(LinearLayout.VERTICAL);

						// Example: _h 8 and nrows 4 on a 640 px grid give rows of 8 * 640 / 32 / 4
						// = 40 px.
						int hh = _h * mainHeight / 32 / nrows;
						int ww = _w * mainWidth / 96;
						popwinar[pwl].poplistsize = 0;
						popwinar[pwl].poplistcount = 0;
						// One row more than nrows is built, but poplistsize limits the list
						// methods to the first nrows.
						for (l1 = 0; l1 < nrows + 1; l1++) {
							TextView tv = new TextView(MainActivity.this);
							tv.setTextColor(Color.parseColor("#000000"));
							tv.setBackgroundColor(Color.parseColor("#ffffff"));
							tv.setSingleLine(true);
							setFont(tv, 'n');
							ll.addView(
									tv,
									new LinearLayout.LayoutParams(ww, hh));
							popwinar[pwl].poplistar[l1] = tv;
						}
						popwinar[pwl].poplistsize = nrows;

						RelativeLayout.LayoutParams vlayoutParams;
						ww = _w * mainWidth / 96;
						hh = _h * mainHeight / 32;
						vlayoutParams = new RelativeLayout.LayoutParams(ww, hh);
						vlayoutParams.leftMargin = _x * mainWidth / 96;
						vlayoutParams.topMargin = _y * mainHeight / 32;

						popwinar[pwl].poprelay.addView(ll, vlayoutParams);
					} catch (Exception e) {
						Log.e("posman error", "create List exception", e);
					}
					System.out.println("create List ende");
				}
			});
		}
		return 400000;
	}

	/**
	 * Stores t after the last entry and redraws the visible rows. Texts beyond poplistsize are
	 * kept in poplisttextar but not shown. Entry 256 and beyond throws, and the catch logs it.
	 */
	void AppendList(final int ilist, final String t) {
		System.out.println("Java append List " + t);
		if (popwinlevel > 0) {
			final int pwl = popwinlevel;
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						popwinar[pwl].poplisttextar[popwinar[pwl].poplistcount] = t;
						popwinar[pwl].poplistcount++;
						for (int i = 0; i < popwinar[pwl].poplistsize; i++) {
							if (popwinar[pwl].poplisttextar[i] != null) {
								popwinar[pwl].poplistar[i]
										.setText(popwinar[pwl].poplisttextar[i]);
							}
						}
					} catch (Exception e) {
						Log.e("posman error", "append List exception", e);
					}
				}
			});
		}
	}

	/**
	 * Shifts all stored entries one place down and puts t first. The newest text then shows at the
	 * top, and the last visible entry moves out of view.
	 */
	void PrependList(final int ilist, final String t) {
		System.out.println("Java prepend List " + t);
		if (popwinlevel > 0) {
			final int pwl = popwinlevel;
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						// Runs from the end, so no entry is overwritten before it has been copied.
						for (int i = popwinar[pwl].poplistcount; i > 0; i--) {
							popwinar[pwl].poplisttextar[i] = popwinar[pwl].poplisttextar[i - 1];
						}
						popwinar[pwl].poplisttextar[0] = t;
						popwinar[pwl].poplistcount++;
						for (int i = 0; i < popwinar[pwl].poplistsize; i++) {
							if (popwinar[pwl].poplisttextar[i] != null) {
								popwinar[pwl].poplistar[i]
										.setText(popwinar[pwl].poplisttextar[i]);
							}
						}
					} catch (Exception e) {
						Log.e("posman error", "prepend List exception", e);
					}
				}
			});
		}
	}

	/**
	 * Blanks the visible rows and resets the count, so the next AppendList writes from the top
	 * again. Entries past poplistsize keep their old text in the array.
	 */
	void ClearList(final int ilist) {
		System.out.println("Java clear List");
		if (popwinlevel > 0) {
			final int pwl = popwinlevel;
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						for (int i = 0; i < popwinar[pwl].poplistsize; i++) {
							popwinar[pwl].poplisttextar[i] = "";
							popwinar[pwl].poplistar[i]
									.setText(popwinar[pwl].poplisttextar[i]);
						}
						popwinar[pwl].poplistcount = 0;
					} catch (Exception e) {
						Log.e("posman error", "clear List exception", e);
					}
				}
			});
		}
	}

	/**
	 * Highlights row in the top popup's list, and with nor above 1 the row after it too. A
	 * negative row clears all highlights.
	 */
	void SelectListRow(final int ilist, final int row, final int nor) {
		System.out.println("Java Select List Row");
		if (popwinlevel > 0) {
			final int pwl = popwinlevel;
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						for (int i = 0; i < popwinar[pwl].poplistsize; i++) {
							if (row >= 0 && i == row) {
								popwinar[pwl].poplistar[i]
										.setBackgroundColor(Color
												.parseColor("#ccccff"));
							} else if (row >= 0 && nor > 1 && i == (row + 1)) {
								popwinar[pwl].poplistar[i]
										.setBackgroundColor(Color
												.parseColor("#ccccff"));
							} else {
								popwinar[pwl].poplistar[i]
										.setBackgroundColor(Color
												.parseColor("#ffffff"));
							}
						}
					} catch (Exception e) {
						Log.e("posman error", " Select List row exception", e);
					}
				}
			});
		}
	}

	// Input
	int CreateInput(final int lines, final String t, final int _x,
			final int _y, final int _w, final int _h, final char inpcolor) {
		// Adds a single-line edit field to the top popup and returns its handle, 200000 + 1000 *
		// level + slot, at once. The slot and level are taken on the calling thread; the view is
		// made on the UI thread and stored in the slot.
		final int slot = getSlot(AgoTyp.AGOINPUT);
		final int pwl = popwinlevel;
		System.out.println("Java Create Input slot " + slot + " y " + _y + " h "
				+ _h);
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						int ww = _w * mainWidth / 96;
						int hh = _h * mainHeight / 32;
						int xx = _x * mainWidth / 96;
						int yy = _y * mainHeight / 32;
						EditText in = new EditText(MainActivity.this);
						in.setTextColor(Color.parseColor("#000000"));
						in.setBackgroundColor(Color.parseColor("#ffffff"));
						in.setBackgroundResource(R.drawable.rand);

						// eigenen Cursor setzen
						Field f = TextView.class
								.getDeclaredField("mCursorDrawableRes");
						f.setAccessible(true);
						f.set(in, R.drawable.cursor);

						in.setSingleLine(true);

						in.setText(t);

						in.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						in.setTextIsSelectable(true);
						setFont(in, 'n');
						RelativeLayout.LayoutParams vlayoutParams;
						vlayoutParams = new RelativeLayout.LayoutParams(ww, hh);
						vlayoutParams.leftMargin = xx;
						vlayoutParams.topMargin = yy;
						popwinar[pwl].poprelay.addView(in, vlayoutParams);
						popwinar[pwl].popar[slot].input = in;
					} catch (Exception e) {
						Log.e("posman error", "create input exception pwl" + pwl
								+ " slot" + slot, e);
					}
					System.out.println("create Input ende");
				}
			});
		}
		return 200000 + pwl * 1000 + slot;
	}

	/**
	 * Replaces the text of a popup input. A missing slot or view is printed first; the following
	 * call then throws, and the catch logs it.
	 */
	void SetInput(final int iinput, final String t) {
		System.out.println("Java Set Input " + t);
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int pwl, slot, i1;
					i1 = iinput - 200000;
					pwl = i1 / 1000;
					slot = i1 % 1000;
					try {
						if (popwinar[pwl].popar[slot] == null) {
							System.out.println("Java Set Input20 slot null "
									+ slot);
						}
						if (popwinar[pwl].popar[slot].input == null) {
							System.out
									.println("Java Set Input20 slot input null "
											+ slot);
						}
						popwinar[pwl].popar[slot].input.setText(t);
					} catch (Exception e) {
						Log.e("posman error", "set Input exception pwl " + pwl
								+ " slot " + slot, e);
					}
				}
			});
		}
	}

	/**
	 * Sets focus and selection of a popup input from three values. pos below 0 makes the text
	 * unselectable, and start below 0 does the same and adds the grey frame. Otherwise, end below
	 * 0 selects everything, start < end selects that range, and any other case puts the cursor at
	 * pos. Example: pos 3, start 2 and end 2 put the cursor at 3.
	 */
	void SelectInput(final int l, final int iinput, final int pos,
			final int start, final int end) {
		System.out.println("Java Select Input x " + pos + " l " + start
				+ " r " + end);
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int pwl, slot, i1;
					i1 = iinput - 200000;
					pwl = i1 / 1000;
					slot = i1 % 1000;
					try {
						if (pos < 0) {
							popwinar[pwl].popar[slot].input
									.setTextIsSelectable(false);
						} else if (start < 0) {
							popwinar[pwl].popar[slot].input
									.setTextIsSelectable(false);
							popwinar[pwl].popar[slot].input
									.setBackgroundResource(R.drawable.graurand);
						} else {
							popwinar[pwl].popar[slot].input
									.setTextIsSelectable(true);
							popwinar[pwl].popar[slot].input.requestFocus();
							if (end < 0) {
								popwinar[pwl].popar[slot].input.selectAll();
							} else if (start < end) {
								popwinar[pwl].popar[slot].input.setSelection(
										start, end);
							} else {
								popwinar[pwl].popar[slot].input
										.setSelection(pos);
							}
						}
					} catch (Exception e) {
						Log.e("posman error", "select Input exception pwl " + pwl
								+ " slot " + slot, e);
					}
				}
			});
		}
	}

	/**
	 * Removes the input's view from the popup and frees its slot.
	 */
	void DestroyInput(final int iinput) {
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int i1 = iinput - 200000;
					int pwl = i1 / 1000;
					int slot = i1 % 1000;
					try {
						System.out.println("Window destroy input " + slot);
						if (popwinar[pwl].popar[slot] != null) {
							if (popwinar[pwl].popar[slot].input != null) {
								popwinar[pwl].poprelay
										.removeView(popwinar[pwl].popar[slot].input);
							}
							if (popwinar[pwl].popar[slot].input != null) {
								popwinar[pwl].popar[slot].input = null;
							}
						}
						if (popwinar[pwl].popar[slot] != null) {
							System.out.println("des inp pwl " + pwl + " Slot "
									+ slot + " free");
							popwinar[pwl].popar[slot] = null;
						}
					} catch (Exception e) {
						Log.e("posman error", "Destroy Input exception pwl"
								+ pwl + " slot " + slot, e);
					}
				}
			});
		}
	}

	// Drawable
	int CreateDrawable(final int w, final int h, final int angle) {
		// Reserves a slot for a drawing area in the top popup without creating any view. The
		// handle is 700000 + 1000 * level + slot, or 0 while no popup is open. Insert then stores
		// a position in the slot, and CreateDrawText places text there.
		int idd = 0;
		int slot, pwl;
		pwl = popwinlevel;
		if (pwl > 0) {
			try {

				System.out.println("Java Create Drawable w " + w + " h " + h);
				slot = getSlot(AgoTyp.AGODRAWABLE);
				idd = 700000 + pwl * 1000 + slot;
			} catch (Exception e) {
				Log.e("posman error", "Create drawable exception pwl " + pwl, e);
			}
		}
		return idd;
	}

	/**
	 * Stores x and y in the drawable's slot. It runs on the calling thread, so the position is
	 * already set when a later CreateDrawText's posted work reads it. Handles below 700000 are
	 * ignored.
	 */
	void Insert(final int pen, final int idraw, final int x, final int y) {
		if (popwinlevel > 0) {
			System.out.println("Java insert " + pen + " " + idraw + " x " + x
					+ " y " + y);
			if (idraw >= 700000) {
				int i1 = idraw - 700000;
				int pwl = i1 / 1000;
				int i = i1 % 1000;
				try {
					System.out.println("Java insert slot " + i);
					if (popwinar[pwl].popar[i] != null) {
						System.out.println("Java insert2 i " + i + " x " + x);
						popwinar[pwl].popar[i].x = x;
						popwinar[pwl].popar[i].y = y;
					}
				} catch (Exception e) {
					Log.e("posman error", "Insert exception pwl " + pwl
							+ " slot " + i, e);
				}
			}
		}
	}

	/**
	 * Places one line of text, on the popup's background color, at the position stored by Insert.
	 * The slot is marked as text so DestroyDrawable removes it. The returned handle keeps level
	 * and slot: 702005 gives 200000 + 2005 = 202005, which SetFont decodes back to level 2, slot
	 * 5.
	 */
	int CreateDrawText(int idrawable, final int _x, final int _y,
			final int _w, final int _h, final String text) {
		int slot;
		System.out.println("Java Create Drawtext " + text + " x " + _x + " y "
				+ _y + " w " + _w + " h " + _h);
		slot = idrawable - 700000;
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						int i1 = idrawable - 700000;
						int pwl = i1 / 1000;
						int i = i1 % 1000;

						int ww = _w * mainWidth / 96;
						int hh = _h * mainHeight / 32;
						System.out.println("Java cdt idraw " + i);
						// The position is the one Insert stored; _x and _y are not used.
						int xx = popwinar[pwl].popar[i].x * mainWidth / 96;
						int yy = popwinar[pwl].popar[i].y * mainHeight / 32;

						TextView tv = new TextView(MainActivity.this);
						tv.setTextColor(Color.parseColor("#000000"));
						tv.setBackgroundColor(popwinar[pwl].popbackcolor);
						tv.setSingleLine(true);
						tv.setText(text);
						setFont(tv, 'n');
						RelativeLayout.LayoutParams vlayoutParams = new RelativeLayout.LayoutParams(
								ww, hh);
						vlayoutParams.leftMargin = xx;
						vlayoutParams.topMargin = yy;
						popwinar[pwl].poprelay.addView(tv, vlayoutParams);
						popwinar[pwl].popar[i].typ = AgoTyp.AGOTEXT;
						popwinar[pwl].popar[i].text = tv;
					} catch (Exception e) {
						Log.e("posman error", "create input exception", e);
					}
				}
			});
		}
		return 200000 + slot;
	}

	/**
	 * Applies the font letter, the first character of font, to the text view in the slot of iprim,
	 * decoded like 202005 as level 2, slot 5. An empty font throws on the calling thread, before
	 * anything is posted.
	 */
	void SetFont(final int iview, final int iprim, final String font,
			final boolean align, final int lineSpace) {
		System.out.println("drawtext set font " + font.charAt(0) + " iview "
				+ iview + " iprim " + iprim + " rjust " + align + " ls "
				+ lineSpace);
		if (popwinlevel > 0) {
			final char iconfont = font.charAt(0);
			runOnUiThread(new Runnable() {
				public void run() {
					int i1 = iprim - 200000;
					int pwl = i1 / 1000;
					int i = i1 % 1000;
					try {
						setFont(popwinar[pwl].popar[i].text, iconfont);
					} catch (Exception e) {
						Log.e("posman error", "setfont exception pwl " + pwl
								+ " slot " + i, e);
					}
				}
			});
		}
	}

	/**
	 * Removes the text view that CreateDrawText placed, if any, and frees the slot.
	 */
	void DestroyDrawable(final int idraw) {
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int i1 = idraw - 700000;
					int pwl = i1 / 1000;
					int slot = i1 % 1000;
					try {
						System.out.println("Window destroy drawable " + slot);
						if (popwinar[pwl].popar[slot] != null) {
							if (popwinar[pwl].popar[slot].text != null) {
								popwinar[pwl].poprelay
										.removeView(popwinar[pwl].popar[slot].text);
							}
							if (popwinar[pwl].popar[slot].text != null) {
								popwinar[pwl].popar[slot].text = null;
							}
						}
						if (popwinar[pwl].popar[slot] != null) {
							System.out.println("des drw pwl " + pwl + " Slot "
									+ slot + " free");
							popwinar[pwl].popar[slot] = null;
						}
					} catch (Exception e) {
						Log.e("posman error", "Destroy drawable exception pwl "
								+ pwl + " slot " + slot, e);
					}
				}
			});
		}
	}

	// Text
	int CreateText(final int lines, final String t, final int _x,
			final int _y, final int _w, final int _h) {
		// Adds a multi-line text inside a ScrollView to the top popup. The ScrollView goes into
		// the slot for ScrollText, and the TextView for SelectRegion. The handle is 200000 + 1000
		// * level + slot.
		final int slot = getSlot(AgoTyp.AGOTEXT);
		final int pwl = popwinlevel;
		System.out.println("Java Create TExt slot " + slot + " y " + _y + " h "
				+ _h);
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						int ww = _w * mainWidth / 96;
						int hh = _h * mainHeight / 32;
						int xx = _x * mainWidth / 96;
						int yy = _y * mainHeight / 32;
						TextView in = new TextView(MainActivity.this);
						in.setTextColor(Color.parseColor("#000000"));
						in.setBackgroundColor(Color.parseColor("#ffffff"));
						in.setBackgroundResource(R.drawable.rand);
						in.setSingleLine(false);
						in.setVerticalScrollBarEnabled(true);
						in.setText(t);
						in.setSelected(true);
						in.setMovementMethod(ScrollingMovementMethod
								.getInstance());
						setFont(in, 'n');
						RelativeLayout.LayoutParams vlayoutParams;

						vlayoutParams = new RelativeLayout.LayoutParams(ww, hh);
						vlayoutParams.leftMargin = xx;
						vlayoutParams.topMargin = yy;
						ScrollView ve = new ScrollView(MainActivity.this);
						ve.addView(in);

						ve.setScrollbarFadingEnabled(false);

						popwinar[pwl].poprelay.addView(ve, vlayoutParams);
						popwinar[pwl].popar[slot].v = ve;
						popwinar[pwl].popar[slot].text = in;
					} catch (Exception e) {
						Log.e("posman error", "create text exception pwl" + pwl
								+ " slot" + slot, e);
					}
					System.out.println("create text ende");
				}
			});
		}
		return 200000 + pwl * 1000 + slot;
	}

	/**
	 * Scrolls a CreateText area by 100 px per line or, when lines is 0, by 500 px per page.
	 * Negative values scroll up, so lines -2 moves 200 px up.
	 */
	void ScrollText(final int idtext, final int lines, final int pages,
			final double a) {
		System.out.println("scrolltext itext " + idtext + " liines " + lines
				+ " pages " + pages + " f " + a);
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int pwl, slot;
					int i1 = idtext - 200000;
					pwl = i1 / 1000;
					slot = i1 % 1000;

					try {
						if (lines != 0) {
							popwinar[pwl].popar[slot].v.scrollBy(0, lines * 100);
						} else {
							if (pages != 0) {
								popwinar[pwl].popar[slot].v
										.scrollBy(0, pages * 500);
							}
						}
					} catch (Exception e) {
						Log.e("posman error", "scrolltext exception pwl " + pwl
								+ " slot " + slot, e);
					}
				}
			});
		}
	}

	/**
	 * Focuses a CreateText view and selects characters start to end. The cast needs the view's
	 * text to be Spannable; otherwise the ClassCastException is logged.
	 */
	void SelectRegion(final int itext, final int start, final int end) {
		System.out.println("selectregion itext " + itext + " start " + start
				+ " end " + end);
		if (popwinlevel > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					int pwl, slot;
					int i1 = itext - 200000;
					pwl = i1 / 1000;
					slot = i1 % 1000;
					try {
						popwinar[pwl].popar[slot].text.setTextIsSelectable(true);
						popwinar[pwl].popar[slot].text.requestFocus();
						Selection.setSelection((Spannable) popwinar[pwl].popar[slot].text.getText(), start, end);
					} catch (Exception e) {
						Log.e("posman error", "select region exception pwl " + pwl
								+ " slot " + slot, e);
					}
				}
			});
		}
	}

	// Auswahlbox
	int Frage(final String t, final String b1, final String b2) {
		// Shows a dialog with text t and one or two buttons, and blocks the caller until a button
		// is pressed. It returns 0 for b1 and 1 for b2, and an empty b2 gives a single button. The
		// dialog runs on a new thread with its own Looper. A click sets retFrage, clears busy and
		// sends the message that ends the loop. Like DestroyWindow, it must not be called on the
		// UI thread, which the polling below would block.
		System.out.println("frage " + b1);
		busy = true;
		(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Looper.prepare();

					// beendet Looper.loop() nach einem Klick
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message mesg) {

							throw new RuntimeException();
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("Achtung");
					builder.setMessage(t);
					builder.setPositiveButton(b1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									retFrage = 0;
									busy = false;
									dialog.cancel();
									handler.sendMessage(handler.obtainMessage());
								}
							});
					if (b2.length() > 0) {
						builder.setNegativeButton(b2,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										retFrage = 1;
										busy = false;
										dialog.cancel();
										handler.sendMessage(handler
												.obtainMessage());
									}
								});
					}
					// Not cancelable, so only the buttons clear busy and end the wait.
					builder.setCancelable(false);
					builder.show();

					try {
						Looper.loop();
					} catch (RuntimeException e) {
						Log.e("posman error", "Frage1 exception", e);
					}
					System.out.println("frage " + b1 + " antwort "
							+ retFrage);
				} catch (RuntimeException e) {
					Log.e("posman error", "Frage2 exception", e);
				} catch (Exception e) {
					Log.e("posman error", "Frage3 exception", e);
				}
			}
		})).start();
		// Polls every 10 ms; retFrage is read once busy has turned false.
		while (busy) {
			SystemClock.sleep(10);
		}
		return retFrage;

	}

	// Hilfsroutinen

	private int getSlot(AgoTyp typ) {
		// Finds the first free slot of the 256 in the top popup, puts a new element of the given
		// type there and returns its index. With all slots taken, the store throws, is logged, and
		// 256 is returned. With no popup open, popwinar[0] is null, which is logged, and 0 is
		// returned.
		int slot;
		int pwl = popwinlevel;
		slot = 0;
		try {
			Semaphore semaphore = new Semaphore(1);
			semaphore.acquire();
			while (slot < 256 && popwinar[pwl].popar[slot] != null) {
				slot++;
			}
			popwinar[pwl].popar[slot] = new Ago();
			if (typ == AgoTyp.AGOBUTTON) {
				System.out.println("get but pwl " + pwl + " Slot " + slot
						+ " occ");
			}
			if (typ == AgoTyp.AGOINPUT) {
				System.out.println("get inp pwl " + pwl + " Slot " + slot
						+ " occ");
			}
			if (typ == AgoTyp.AGODRAWABLE) {
				System.out.println("get drw pwl " + pwl + " Slot " + slot
						+ " occ");
			}
			if (typ == AgoTyp.AGOTEXT) {
				System.out.println("get txt pwl " + pwl + " Slot " + slot
						+ " occ");
			}
			popwinar[pwl].popar[slot].typ = typ;
			semaphore.release();
		} catch (InterruptedException e) {
			Log.e("posman exception", "getslot semaphore conflict", e);
		} catch (Exception e) {
			Log.e("posman error",
					"getslot exception pwl " + pwl + " slot " + slot, e);
		}
		return slot;

	}

	private void setFont(TextView tv, char iconfont) {

		// Sizes are in pixels, as fractions of the screen height. On a 600 px screen, 'n'
		// is 10.8 px and 'b' 26.4 px. This needs metrics, which onStart sets before the POSMAN
		// thread starts.
		switch (iconfont) {
		case 's':
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.metrics.heightPixels * 0.016f);
			tv.setTypeface(Typeface.MONOSPACE);
			break;
		case 'n':
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.metrics.heightPixels * 0.018f);
			tv.setTypeface(Typeface.MONOSPACE);
			break;
		case 'b':
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.metrics.heightPixels * 0.044f);
			tv.setTypeface(Typeface.MONOSPACE);
			break;
		case 'g':
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.metrics.heightPixels * 0.100f);
			tv.setTypeface(Typeface.MONOSPACE);
			break;
		case 'p':
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.metrics.heightPixels * 0.018f);
			tv.setTypeface(Typeface.SANS_SERIF);
			break;
		default:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.metrics.heightPixels * 0.018f);
			tv.setTypeface(Typeface.MONOSPACE);
		}

	}

	// Anzahl Zeichen, die in die Breite tw passen
	private int calcFontW(TextView tv, int tw) {
		// Estimates how many characters of the view's font fit into tw units, where 8 units make
		// one grid column, using the width of "M", minus one. Example: a 1200 px grid, tw 32 and
		// an "M" of 10 px give round(38400 / 960) = 40, so 39. Before layout, it falls back to the
		// grid's current width and then to 800 px.
		float f;
		int mainw2, j, j2;
		f = tv.getPaint().measureText("M");
		mainw2 = mainWidth;
		if (mainw2 == 0) {
			mainw2 = mainLayout.getWidth();
		}
		if (mainw2 == 0) {
			mainw2 = 800;
		}
		System.out.println("mainWidth3 " + mainw2);
		j = Math.round(mainw2 * tw / (f * 8 * columnCount));
		j2 = j - 1;
		System.out.println("calcFontW f " + f + " j " + j + " j2 " + tw + " mw "
				+ mainw2 + " w " + tw);
		return j2;
	}

	/**
	 * Turns an image path into a drawable name and looks it up: "img/Pay.png" becomes "pay".
	 * Without a slash, or when the first dot comes before the last slash, the string is used
	 * unchanged. A result of 0 means no such drawable, and callers then keep the old background.
	 */
	private int getTouchId(String buttype) {
		int resId = 0;
		int lastpoint;

		lastpoint = buttype.lastIndexOf('/') + 1;
		String newstring;
		int dotpoint;
		dotpoint = buttype.indexOf('.');
		newstring = buttype;
		if (lastpoint > 0 && dotpoint > 0 && dotpoint > lastpoint) {
			newstring = buttype.substring(lastpoint, dotpoint);
			newstring = newstring.toLowerCase();
		}

		String package_name = getPackageName();
		resId = getResources().getIdentifier(newstring, "drawable",
				package_name);
		return resId;
	}

	/**
	 * Maps the names gruen, rot and gelb to fixed pale colors and passes anything else to
	 * Color.parseColor. That call throws IllegalArgumentException on an unknown value, and the
	 * callers' catch blocks log it.
	 */
	private int myColor(String c) {
		int erg;
		System.out.println("mycolor (" + c +")");
		if (c.equals("gruen")) {
			erg = Color.parseColor("#b0ffb0");
		} else if (c.equals("rot")) {
			erg = Color.parseColor("#ffc0c0");
		} else if (c.equals("gelb")) {
			erg = Color.parseColor("#ffffc0");
		} else {
			erg = Color.parseColor(c);
		}
		return erg;
	}

	/**
	 * Opens url in whatever activity handles ACTION_VIEW for it. If none is installed,
	 * startActivity throws ActivityNotFoundException.
	 */
	private void OpenUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Runs on the Timer thread and posts the check to the UI thread, so finish and exit happen
	 * there.
	 */
	class ExitTask extends TimerTask {
		MainActivity activity;

		public ExitTask(MainActivity activity) {
			this.activity = activity;
		}

		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// posmanThread is assigned before the timer is scheduled, so it is set by
						// the time this check runs.
						if (!posmanThread.isAlive()) {
							System.out.println("posmanThread died");
							activity.finish();
							// Ends the whole process, not just the activity, so the next launch
							// starts with first2 true and runs PosmanJni.init again.
							System.exit(0);
						}
					} catch (Exception e) {
						Log.e("tag", "Idel failed", e);
					}
				}
			});

		}
	};

	/**
	 * Copies in to out in 1 KB chunks until read returns -1, then closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		out.close();
	}

	/**
	 * Drives a JavaPOS POSPrinter by op code. op 0 loads or creates the printer configuration,
	 * sets the entry named c to address txt and saves it, then opens, claims and enables the
	 * printer like op 2. op 1 only reports whether a printer object exists, op 3 sends one of two
	 * width sequences chosen by pr > 0, and op 4 prints c. Any exception is logged and drops
	 * posPrinter, so a later op 1 returns false. op 3 always returns false, and op 4 returns true
	 * even with no printer.
	 */
	private boolean Bixolon(int op, int pr, String c, String txt) {
		// op=0 init am Anfang
		// op=0 connect suchen
		// op=1 pruefen, ob connected
		// op=2 Drucker oeffnen
		// op=3 Drucker einstellen wide ja/nein
		// op=4 Drucker drucken

		if (op == 0) {
			BXLConfigLoader mBxlConfigLoader = new BXLConfigLoader(this);

			try {
				mBxlConfigLoader.openFile();
				System.out.println("bix openfile");
			} catch (Exception e) { // Alle Exception
				e.printStackTrace();
				// When no file can be opened, a new one is started holding the entry for c.
				mBxlConfigLoader.newFile();
				System.out.println("bix newfile");
				try {
					mBxlConfigLoader.addEntry(c, 2, c, 0, txt);
				} catch (IllegalArgumentException e1) {
					System.out.println("bix addentry error");
				}
				System.out.println("bix newfile2");
			}

			System.out.println("bix newfile3");
			try {
				System.out.println("bix newfile4");
				System.out.println("bix modify entry");
				// A known logical name gets its address changed; an unknown one is added.
				String address = mBxlConfigLoader.getAddress(c);
				if (address == null) {
					mBxlConfigLoader.addEntry(c, 2, c, 0, txt);
				} else {
					boolean modified = mBxlConfigLoader.modifyEntry(c, 0, txt );
					System.out.println("bix modify ok "+ modified);
				}
			} catch (Exception e) {
				Log.e("bix", "error modifyentry "+c+" "+txt, e);
			}

			try {
				List<JposEntry> entries = mBxlConfigLoader.getEntries();
				Iterator<JposEntry> it;

				for (it = entries.iterator(); it.hasNext();) {
					JposEntry entry = it.next();
					String ln = entry.getLogicalName();
					System.out.println("bix LN " + ln + " PN "
							+ mBxlConfigLoader.getProductName(ln) + " IP "
							+ mBxlConfigLoader.getAddress(ln));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				mBxlConfigLoader.saveFile();
				System.out.println("bix savefile");
			} catch (Exception e) { // Alle Exception
				e.printStackTrace();
			}
			// Remembered for op 2, which opens the printer by this name.
			posPrinterLogicalName = c;
		}

		try {
			if (op == 2 || op == 0) {
				posPrinter = new POSPrinter(this);
				posPrinter.open(posPrinterLogicalName);
				posPrinter.claim(0);
				posPrinter.setDeviceEnabled(true);
				return true;
			}
			if (op == 1) {
				if (posPrinter != null) {
					return true;
				}
			}
			if (op == 3) {
				String wide = "\u001b|1C"; // width eng
				if (pr > 0) {
					wide = "\u001b|2C"; // width breit
				}
				posPrinter.printNormal(2, wide);
			}
			if (op == 4) {
				if (posPrinter != null) {
					posPrinter.setCharacterSet(1252);
					System.out.println("bix print " + c);
					posPrinter.printNormal(2, c);
				}
				return true;
			}
		} catch (Exception e) {
			Log.e("bix", "bixolon " + op, e);
			posPrinter = null;
		}

		return false;
	}
}
