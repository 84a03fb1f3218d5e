/*
 * Prints on a printer named in the configuration file. open reads the entry's address and bus
 * name, claim connects the shared ConnectivityManager with them, and printNormal, allowed only
 * after setDeviceEnabled(true), encodes the text and sends it. claim relies on the values open
 * found, so open must come first.
 */
package jpos;

import android.content.Context;

import com.fenvilia.config.editor.BXLConfigLoader;
import com.fenvilia.connectivity.ConnectivityManager;
import com.fenvilia.services.CommonService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A receipt printer of the JavaPOS configuration file, reached through ConnectivityManager on the
 * bus and at the address of its entry.
 */
public class POSPrinter
{

  /** JavaPOS escape sequences: ESC|1C single width, ESC|2C double width. */
  private static final Pattern ESCAPE = Pattern.compile("\u001b\\|([12])C");

  /** The printer's character size command, GS ! n; n 0x10 is double width. */
  private static final byte[][] WIDTH = { { 0x1d, 0x21, 0x00 },
      { 0x1d, 0x21, 0x10 } };

  private final Context context;

  private final CommonService service = new CommonService();

  private final BlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<byte[]>();

  private String deviceBus;

  private String address;

  private boolean deviceEnabled;

  /**
   * A code page number; it becomes a charset name with the "Cp" prefix. The default, 437, encodes
   * "Ä" as 0x8e.
   */
  private int characterSet = 437;

  public POSPrinter(Context context)
  {
    this.context = context;
    // Registers the context for the services that need one, such as USB and Wi-Fi Direct.
    JavaPOSContext.getInstance().setContext(context);
  }

  public void open(String logicalName) throws IOException
  {
    BXLConfigLoader configLoader = new BXLConfigLoader(context);
    configLoader.openFile();
    address = configLoader.getAddress(logicalName);
    if (address == null)
    {
      // A null address means the file has no entry under this name.
      throw new IllegalArgumentException("no entry for " + logicalName);
    }
    deviceBus = configLoader.getDeviceBus(logicalName);
  }

  public void claim(int timeout) throws Exception
  {
    ConnectivityManager.getInstance().connect(service, readQueue, deviceBus,
        address, timeout);
  }

  public void setDeviceEnabled(boolean deviceEnabled)
  {
    this.deviceEnabled = deviceEnabled;
  }

  public void setCharacterSet(int characterSet)
  {
    this.characterSet = characterSet;
  }

  public void printNormal(int station, String data)
  {
    if (!deviceEnabled)
    {
      throw new IllegalStateException("device not enabled");
    }
    Charset charset = Charset.forName("Cp" + characterSet);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Matcher matcher = ESCAPE.matcher(data);
    int start = 0;
    while (matcher.find())
    {
      out.writeBytes(data.substring(start, matcher.start()).getBytes(charset));
      // Group "1" gives index 0, single width, and "2" gives index 1, double width.
      out.writeBytes(WIDTH[matcher.group(1).charAt(0) - '1']);
      start = matcher.end();
    }
    // This writes the text after the last escape, or all of it when there are none.
    out.writeBytes(data.substring(start).getBytes(charset));
    ConnectivityManager.getInstance().write(out.toByteArray());
  }
}
