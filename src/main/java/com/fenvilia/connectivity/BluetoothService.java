package com.fenvilia.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

public class BluetoothService extends LinkService
{

  /** The standard serial port profile. */
  private static final UUID SPP_UUID = UUID
      .fromString("00001101-0000-1000-8000-00805F9B34FB");

  public BluetoothService(CommonService service,
      BlockingQueue<byte[]> readQueue)
  {
    super(service, readQueue);
  }

  /**
   * Opens an RFCOMM link to the device; insecure (without pairing) where the caller asks for it.
   */
  public void connect(BluetoothDevice device, boolean insecure)
      throws IOException
  {
    BluetoothSocket socket = insecure ? device
        .createInsecureRfcommSocketToServiceRecord(SPP_UUID) : device
        .createRfcommSocketToServiceRecord(SPP_UUID);
    try
    {
      socket.connect();
    }
    catch (IOException e)
    {
      socket.close();
      throw e;
    }
    start(socket, socket.getInputStream(), socket.getOutputStream());
  }
}
