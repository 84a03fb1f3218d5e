/*
 * Keeps the configuration file's entries in memory, keyed by logical name, and moves them to and
 * from the file. openFile and newFile replace the whole in-memory set. addEntry and modifyEntry
 * change only memory, and nothing reaches the file until saveFile, which rewrites it completely.
 * The getters look up one field by logical name and return null for an unknown name; getDeviceBus
 * also turns the stored bus code into its name.
 */
package com.fenvilia.config.editor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jpos.config.JposEntry;

/**
 * Reads and writes the JavaPOS configuration file in the app's private storage: one line an
 * entry, its logical name, device category, product name, device bus and address separated by
 * tabs.
 */
public class BXLConfigLoader
{

  /** Device buses, in the order of these codes; 0 is Bluetooth. */
  private static final String[] DEVICE_BUSES = { "Bluetooth", "Ethernet",
      "Wi-Fi", "USB", "Wi-Fi Direct" };

  /** Fields after the logical name; the device category comes first. */
  private static final int PRODUCT_NAME = 1, DEVICE_BUS = 2, ADDRESS = 3;

  /**
   * The path is fixed, so every loader built from the same context shares this file: one loader's
   * saveFile is what another loader's openFile reads.
   */
  private final File file;

  /**
   * Maps a logical name to its four remaining fields: category, product name, bus code and
   * address. LinkedHashMap keeps insertion order, so saveFile and getEntries list entries in the
   * order they were added or read.
   */
  private final Map<String, String[]> entries = new LinkedHashMap<String, String[]>();

  public BXLConfigLoader(Context context)
  {
    file = new File(context.getFilesDir(), "jpos.cfg");
  }

  public void openFile() throws IOException
  {
    // The map is cleared before reading, so a reopen drops entries the file no longer holds; if
    // FileReader throws because there is no file, the map stays empty.
    entries.clear();
    BufferedReader reader = new BufferedReader(new FileReader(file));
    try
    {
      for (String line; (line = reader.readLine()) != null;)
      {
        // The limit of -1 keeps trailing empty fields, so "TM\t2\tTM\t3\t" still splits into five
        // parts with an empty address. Without it, fields[4] would be out of range.
        String[] fields = line.split("\t", -1);
        // A line with fewer than four tabs throws ArrayIndexOutOfBoundsException and ends the
        // read. A logical name that appears twice keeps the later line's fields at the first
        // line's position.
        entries.put(fields[0], new String[] { fields[1], fields[2],
            fields[3], fields[4] });
      }
    }
    finally
    {
      reader.close();
    }
  }

  public void newFile()
  {
    entries.clear();
  }

  public void saveFile() throws IOException
  {
    Writer writer = new FileWriter(file);
    try
    {
      for (Map.Entry<String, String[]> entry : entries.entrySet())
      {
        writer.write(entry.getKey() + "\t" + String.join("\t", entry.getValue())
            + "\n");
      }
    }
    finally
    {
      writer.close();
    }
  }

  public void addEntry(String logicalName, int deviceCategory,
      String productName, int deviceBus, String address)
  {
    // Existing names are refused, so addEntry never overwrites an entry; changing one goes through
    // modifyEntry.
    if (entries.containsKey(logicalName))
    {
      throw new IllegalArgumentException(logicalName + " already exists");
    }
    entries.put(logicalName, new String[] { String.valueOf(deviceCategory),
        productName, String.valueOf(deviceBus), address });
  }

  public boolean modifyEntry(String logicalName, int deviceBus, String address)
  {
    // The stored array is changed in place, keeping the category and product name.
    String[] fields = entries.get(logicalName);
    if (fields == null)
    {
      return false;
    }
    fields[DEVICE_BUS] = String.valueOf(deviceBus);
    fields[ADDRESS] = address;
    return true;
  }

  public List<JposEntry> getEntries()
  {
    List<JposEntry> list = new ArrayList<JposEntry>();
    for (String logicalName : entries.keySet())
    {
      list.add(new JposEntry(logicalName));
    }
    return list;
  }

  public String getProductName(String logicalName)
  {
    return getField(logicalName, PRODUCT_NAME);
  }

  public String getAddress(String logicalName)
  {
    return getField(logicalName, ADDRESS);
  }

  public String getDeviceBus(String logicalName)
  {
    String deviceBus = getField(logicalName, DEVICE_BUS);
    // The stored code indexes DEVICE_BUSES, so "3" gives "USB". A code outside 0 to 4 throws
    // ArrayIndexOutOfBoundsException.
    return deviceBus == null ? null : DEVICE_BUSES[Integer.parseInt(deviceBus)];
  }

  private String getField(String logicalName, int index)
  {
    String[] fields = entries.get(logicalName);
    return fields == null ? null : fields[index];
  }
}
