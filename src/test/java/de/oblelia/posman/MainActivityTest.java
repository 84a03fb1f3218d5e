/*
 * Drives the main screen through Tablet, which opens MainActivity and feeds it command strings.
 * Results are checked in two places: the activity's fields and views, and the text log that
 * ShadowPosmanJni keeps. Commands that create objects log the handle they return, and later
 * commands refer to those handles, so the expected numbers follow the order in which objects were
 * created.
 */
package de.oblelia.posman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the screen does, run through the engine stand-in and the tablet as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Tablet tablet = new Tablet();
	MainActivity a;

	@Before
	public void start() {
		// The log is static and shared by all tests, so it is emptied before each one; otherwise
		// contains checks could match an earlier test's output.
		ShadowPosmanJni.log.setLength(0);
		a = tablet.open();
	}

	private String log() {
		return ShadowPosmanJni.log.toString();
	}

	private static int color(View v) {
		// The mask drops alpha, so colours compare as 0xrrggbb.
		return ((ColorDrawable) v.getBackground()).getColor() & 0xffffff;
	}

	private static String row(Ago list, int i) {
		// This indexes the list layout's children directly.
		return ((TextView) list.ll.getChildAt(i)).getText().toString();
	}

	@Test
	public void startShowsGridCopiesAssetsAndStartsEngine() throws Exception {
		assertEquals(120, a.mainLayout.getChildCount());
		assertEquals(1024, a.mainWidth);
		assertTrue(a.agoAr[4][5].but.getText().toString().startsWith("Bitte warten"));
		assertEquals(4, a.agoAr[4][5].but.getWidth() / a.agoAr[3][5].but.getWidth());
		File local = new File(a.localPath);
		for (String f : new String[] { "posman.sqlite", "wizard_android.xml", "super.exp", "standard.exp", "profile.exp" }) {
			assertTrue(f, new File(local, f).exists());
		}
		// With the default zone the logged offset is 0.
		assertTrue(log().contains("engine init(" + a.localPath + ", 0, 02:00:00:00:00:00, 12)"));
		// The database survives a restart; the other files are copied anew.
		Files.write(new File(local, "posman.sqlite").toPath(), new byte[] { 1 });
		Files.write(new File(local, "super.exp").toPath(), new byte[] { 1 });
		// The offset holds summer time only while it is in force: not now in this zone.
		int month = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
		// A raw offset of 3600000 ms is one hour, so the reopened screen must log 3600 seconds.
		TimeZone.setDefault(new SimpleTimeZone(3600000, "MEZ", month, 1, 0, 0, month, 28, 0, 0));
		MainActivity again = new Tablet().open();
		// Resetting the default keeps the altered zone away from later tests.
		TimeZone.setDefault(null);
		assertTrue(log().contains("engine init(" + again.localPath + ", 3600, "));
		// The database keeps its 1-byte content across the restart; super.exp's length of 0 shows
		// the 1-byte write was replaced by a new copy.
		assertEquals(1, new File(local, "posman.sqlite").length());
		assertEquals(0, new File(local, "super.exp").length());
	}

	@Test
	public void touchesAndKeysReachTheEngine() {
		tablet.run("touch 2 1", "key a", "CreateWindow 0 0 96 32 T true false true #ffffff", "CreateButton OK 10 6 8 3",
				"touch 201000");
		// Each touch and key must reach the log as a mouse or key call. Touching the handle 201000
		// of the button created at 10 6 gives the point 11, 6.
		assertTrue(log().contains("mouse(17, 4)\n"));
		assertTrue(log().contains("key(97)\n"));
		assertTrue(log().contains("mouse(11, 6)\n"));
	}

	@Test
	public void desktopButtonsTakeHandlesImagesSpansAndHide() {
		tablet.run("CreateButton Kasse 16 6 8 3", "RestyleButton 100202 img/Gruen.png Bar gelb 16 6 b",
				"RestyleButton 100203 rot \"\" gelb 4 3 n", "CreateButton Karte 25 7 8 3");
		assertTrue(log().contains("CreateButton = 100202"));
		assertTrue(log().contains("CreateButton = 100203"));
		// The Kasse button, created at 16 6, is looked up in cell [2][2]. After the restyle to 16
		// by 6 it spans two columns and two rows, and cell [3][2] is hidden.
		AgoButton b = a.agoAr[2][2].but;
		assertEquals("Bar", b.getText().toString());
		assertEquals(R.drawable.gruen, shadowOf(b.getBackground()).getCreatedFromResId());
		GridLayout.LayoutParams p = (GridLayout.LayoutParams) b.getLayoutParams();
		assertEquals(GridLayout.spec(2, 2, GridLayout.FILL), p.columnSpec);
		assertEquals(GridLayout.spec(2, 2, GridLayout.FILL), p.rowSpec);
		// The expected text size is 600 × 0.044, about 26.4 px.
		assertEquals(600 * 0.044f, b.getTextSize(), 0.01);
		assertEquals(View.INVISIBLE, a.agoAr[3][2].but.getVisibility());
	}

	@Test
	public void desktopListLaysOutColumnsAndSelectsRows() {
		tablet.run("RestyleListButton 100000 Artikel \"5l\\t4r\\nApfel\\t1,00\\nBirnenkompott\\t12,50\" gruen gelb n 24 9 0 false",
				"ButtonSelectListRow 100000 1 -1");
		Ago list = a.agoAr[0][0];
		assertEquals(AgoTyp.AGOLIST, list.typ);
		// The restyled list moves to the front of the main layout.
		assertEquals(0, a.mainLayout.indexOfChild(list.ll));
		assertEquals(9, list.rows);
		String apfel = row(list, 1);
		// The header "5l\t4r" sets a five-character left column, which cuts "Birnenkompott" to
		// "Birne", and a right-aligned column that pads "1,00" in front. Both rows therefore have
		// the same length.
		assertTrue(apfel.startsWith("Apfel  ") && apfel.endsWith(" 1,00"));
		assertEquals(apfel.length(), row(list, 2).length());
		assertTrue(row(list, 2).startsWith("Birne ") && row(list, 2).endsWith("12,50"));
		// After selecting row 1, the test expects that row white and the next one grey.
		assertEquals(0xffffff, color(list.ll.getChildAt(1)));
		assertEquals(0xcccccc, color(list.ll.getChildAt(2)));
		assertEquals(0xb0ffb0, color(list.titel));
		tablet.run("ChangeTextListButton 100000 \"5l\\t4r\\nKiwi\\t0,80\" gelb");
		assertTrue(row(list, 1).startsWith("Kiwi "));
		// Replacing the text with a single data row blanks the second row; the row is not removed.
		assertEquals("", row(list, 2));
	}

	@Test
	public void popupButtonsReuseFreedSlotsAndCloseWithWindow() {
		tablet.run("CreateWindow 0 0 96 32 Zahlung true false true #eeeeee", "CreateButton A 10 10 8 3",
				"CreateButton B 20 10 8 3", "DestroyButton 201000");
		tablet.run("CreateButton C 30 10 8 3",
				"RestyleButton 201001 img/rot.png Nein #ffffff 8 3 n");
		assertTrue(log().contains("CreateWindow = 300000"));
		// A is 201000 and B is 201001. Destroying A frees its slot, so C reuses 201000 and sits in
		// popar[0], while the restyle of 201001 reaches B in popar[1].
		assertTrue(log().contains("CreateButton = 201001\nDestroyButton done\nCreateButton = 201000"));
		assertEquals("C", a.popwinar[1].popar[0].but.getText().toString());
		assertEquals(R.drawable.rot, shadowOf(a.popwinar[1].popar[1].but.getBackground()).getCreatedFromResId());
		// 20..28 of 96 on 1024 px: 213 to 298 px, less one.
		assertEquals(84, a.popwinar[1].popar[1].but.getLayoutParams().width);
		assertTrue(a.popwinar[1].isShowing());
		tablet.run("DestroyWindow 300000");
		// Destroying the only window brings the level back to 0.
		assertEquals(0, a.popwinlevel);
		assertFalse(a.popwinar[1].isShowing());
	}

	@Test
	public void popupListAppendsPrependsClearsAndSelects() {
		tablet.run("CreateWindow 0 0 96 32 T true false true #eeeeee", "CreateList 0 30 2 40 12 3 false false",
				"AppendList 400000 eins", "AppendList 400000 zwei", "PrependList 400000 null", "SelectListRow 400000 1 2");
		TextView[] rows = a.popwinar[1].poplistar;
		// PrependList puts "null" first. Selecting rows 1 to 2 colours those two rows and leaves
		// row 0 white.
		assertEquals("null eins zwei", rows[0].getText() + " " + rows[1].getText() + " " + rows[2].getText());
		assertEquals(0xffffff, color(rows[0]));
		assertEquals(0xccccff, color(rows[1]));
		assertEquals(0xccccff, color(rows[2]));
		tablet.run("ClearList 400000", "AppendList 400000 neu");
		assertEquals("neu", rows[0].getText().toString());
		// ClearList empties every row, so after the append only row 0 has text.
		assertEquals("", rows[1].getText().toString());
	}

	@Test
	public void inputsSetSelectAndDestroy() {
		tablet.run("CreateWindow 0 0 96 32 T true false true #eeeeee", "CreateInput 1 Hallo 30 20 30 3 w",
				"SetInput 201000 \"Hallo Welt\"", "SelectInput 0 201000 0 2 7");
		assertEquals("Hallo Welt", a.popwinar[1].popar[0].input.getText().toString());
		// The selection 2 to 7 covers "llo W" of "Hallo Welt".
		assertEquals(2, a.popwinar[1].popar[0].input.getSelectionStart());
		assertEquals(7, a.popwinar[1].popar[0].input.getSelectionEnd());
		tablet.run("DestroyInput 201000");
		// Destroying the input frees its slot.
		assertNull(a.popwinar[1].popar[0]);
	}

	@Test
	public void drawnTextSitsWhereInsertPutsIt() {
		tablet.run("CreateWindow 0 0 96 32 T true false true #eeeeee", "CreateDrawable 10 3 0", "Insert 0 701000 48 16",
				"CreateDrawText 701000 0 0 20 2 \"Summe 12,00\"", "SetFont 0 201000 b false 0");
		assertTrue(log().contains("CreateDrawText = 201000"));
		TextView t = a.popwinar[1].popar[0].text;
		assertEquals("Summe 12,00", t.getText().toString());
		// 48 of 96 units on 1024 px gives a left margin of 512 px.
		assertEquals(512, ((android.widget.RelativeLayout.LayoutParams) t.getLayoutParams()).leftMargin);
		assertEquals(600 * 0.044f, t.getTextSize(), 0.01);
		tablet.run("DestroyDrawable 701000");
		// -1 shows the text view has left the window's layout.
		assertEquals(-1, a.popwinar[1].poprelay.indexOfChild(t));
	}

	@Test
	public void scrollingTextScrollsAndSelectsRegion() {
		tablet.run("CreateWindow 0 0 96 32 T true false true #eeeeee",
				"CreateText 5 \"1\\n2\\n3\\n4\\n5\\n6\\n7\\n8\\n9\\n10\\n11\\n12\\n13\\n14\\n15\\n16\\n17\\n18\\n19\\n20\" 60 10 30 4");
		tablet.run("ScrollText 201000 0 1 0", "SelectRegion 201000 2 6");
		Ago text = a.popwinar[1].popar[0];
		assertEquals(500, text.v.getScrollY());
		assertEquals(2, text.text.getSelectionStart());
		assertEquals(6, text.text.getSelectionEnd());
	}

	@Test
	public void frageBlocksUntilAnsweredAndStopReminds() {
		tablet.run("Frage \"Wirklich?\" Ja Nein", "answer 1", "Frage Hinweis OK \"\"", "answer 0");
		// The answers 1 and then 0 come back as the results of the two Frage calls, in that order.
		assertTrue(log(), log().contains("Frage = 1\nFrage = 0\n"));
		assertTrue(log().indexOf("Frage = 1") > 0);
		// The reminder leaves the main thread free; were it held, this would answer it after 10 s.
		Thread rescue = new Thread(() -> {
			try {
				Thread.sleep(10000);
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} catch (InterruptedException e) {
				// not needed
			}
		});
		rescue.start();
		tablet.run("stop");
		// The rescue thread is still sleeping, so stop returned without anyone clicking its
		// dialog.
		assertTrue(rescue.isAlive());
		rescue.interrupt();
		assertEquals("Bitte POSMAN im Querformat starten",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tablet.run("answer 0");
	}

	@Test
	public void openUrlStartsViewIntent() {
		tablet.run("OpenUrl http://localhost/hilfe");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://localhost/hilfe", i.getDataString());
	}

	@Test
	public void bixolonConfiguresOpensAndPrintsOverBluetooth() throws Exception {
		BluetoothPrinter.received.reset();
		tablet.run("Bixolon 1 0 \"\" \"\"", "Bixolon 0 0 TM AA:BB:CC:DD:EE:FF", "Bixolon 1 0 \"\" \"\"",
				"Bixolon 3 1 \"\" \"\"", "Bixolon 4 0 \"12,50 € Müller\\n\" \"\"");
		assertTrue(log().contains("Bixolon = false\nBluetooth printer AA:BB:CC:DD:EE:FF\nBixolon = true\nBixolon = true\nprinter received: <1D>!<10>\nBixolon = false\n"));
		// The three command bytes come before the text, which is encoded as windows-1252 because
		// the last character set chosen was 1252.
		assertEquals("\u001d!\u0010" + "12,50 € Müller\n", BluetoothPrinter.received.toString(Charset.forName("windows-1252")));
		// Index 9 is "€": 3 command bytes plus the six characters of "12,50 ". In windows-1252,
		// "€" is 0x80.
		assertEquals(0x80, BluetoothPrinter.received.toByteArray()[9] & 0xff);
		tablet.run("Bixolon 0 0 TM 11:22:33:44:55:66", "Bixolon 4 0 Again \"\"");
		assertEquals("11:22:33:44:55:66", BluetoothPrinter.address);
		assertTrue(BluetoothPrinter.received.toString().endsWith("Again"));
		File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jpos.cfg");
		// Only one line is expected, so configuring TM again changed its bus and address instead
		// of adding a second entry.
		assertEquals("TM\t2\tTM\t0\t11:22:33:44:55:66", String.join("|", Files.readAllLines(config.toPath())));
	}
}
