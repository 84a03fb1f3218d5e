/*
 * Finds an attached USB device with the given vendor ID and a printer-class interface with a
 * matching subclass and protocol. It opens that device, claims the interface and starts a reader
 * thread that owns the bulk endpoints. Outgoing data goes through that thread's write in chunks,
 * and incoming data is copied into the shared readQueue. setUsbInterface handles both opening and
 * closing: it always tears down the current connection first, and disconnect calls it with nulls
 * to close only. When the reader thread ends for any reason, it updates the service's power state.
 */
package com.fenvilia.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.fenvilia.services.CommonService;
import com.fenvilia.util.BXLUtility;

import java.util.concurrent.BlockingQueue;

public class UsbService
{

  private final static String TAG = UsbService.class.getSimpleName();

  private final static int INTERFACE_CLASS = UsbConstants.USB_CLASS_PRINTER;

  private final static int INTERFACE_SUBCLASS = 1;

  private final static int INTERFACE_PROTOCOL = 2;

  private final static int VENDOR_ID = 0x1504;

  private final UsbManager usbManager;

  private UsbDeviceConnection usbDeviceConnection;

  private UsbInterface usbInterface;

  private final CommonService service;

  private final BlockingQueue<byte[]> readQueue;

  /**
   * Set only after an interface is claimed; while it is null, write does nothing.
   */
  private WaiterThread waiterThread;

  public UsbService(Context context, CommonService service,
      BlockingQueue<byte[]> readQueue)
  {
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    this.service = service;
    this.readQueue = readQueue;
  }

  /**
   * Tries each attached device in turn and stops at the first one whose interface can be opened
   * and claimed. Devices that do not match get a null interface, so setUsbInterface only closes
   * for them.
   */
  void connect() throws Exception
  {
    for (UsbDevice usbDevice : usbManager.getDeviceList().values())
    {
      UsbInterface usbInterface = findUsbInterface(usbDevice);
      if (setUsbInterface(usbDevice, usbInterface))
      {
        break;
      }
    }

    if (usbDeviceConnection == null)
    {
      throw new Exception("open failed");
    }
  }

  void disconnect()
  {
    setUsbInterface(null, null);
  }

  private UsbInterface findUsbInterface(UsbDevice usbDevice)
  {
    if (usbDevice.getVendorId() == VENDOR_ID)
    {
      for (int index = 0, count = usbDevice.getInterfaceCount(); index < count; ++index)
      {
        final UsbInterface usbInterface = usbDevice.getInterface(index);

        if ((usbInterface.getInterfaceClass() == INTERFACE_CLASS)
            && (usbInterface.getInterfaceSubclass() == INTERFACE_SUBCLASS)
            && (usbInterface.getInterfaceProtocol() == INTERFACE_PROTOCOL))
        {
          return usbInterface;
        }
      }
    }
    return null;
  }

  /**
   * Returns true only when a new interface was claimed. Calls made for closing, such as from
   * disconnect, always return false.
   */
  private boolean setUsbInterface(UsbDevice usbDevice,
      UsbInterface usbInterface)
  {
    boolean hasUsbDeviceConnection = false;
    if (usbDeviceConnection != null)
    {
      if (this.usbInterface != null)
      {
        // The interface is released before its connection is closed.
        usbDeviceConnection.releaseInterface(this.usbInterface);
        this.usbInterface = null;
      }
      usbDeviceConnection.close();
      usbDeviceConnection = null;
    }
    if ((usbDevice != null) && (usbInterface != null))
    {
      UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
      if (connection != null)
      {
        // force=true lets Android detach a kernel driver holding the interface. If the claim
        // fails, the fresh connection is closed here.
        if (connection.claimInterface(usbInterface, true))
        {
          hasUsbDeviceConnection = true;
          usbDeviceConnection = connection;
          this.usbInterface = usbInterface;

          // The constructor throws IllegalArgumentException if the interface lacks a bulk IN or
          // bulk OUT endpoint, and that exception leaves connect.
          waiterThread = new WaiterThread(usbDeviceConnection, this.usbInterface);
          waiterThread.start();
        }
        else
          connection.close();
      }
    }
    // The reader thread is interrupted whenever no connection remains after this call.
    if ((usbDeviceConnection == null) && (waiterThread != null))
    {
      waiterThread.interrupt();
      waiterThread = null;
    }
    return hasUsbDeviceConnection;
  }

  void write(byte[] buffer)
  {
    if (waiterThread != null)
      waiterThread.write(buffer);
  }

  private class WaiterThread extends Thread
  {

    final String serial;

    final UsbDeviceConnection deviceConnection;

    final UsbEndpoint endpointOut;

    final UsbEndpoint endpointIn;

    /**
     * Largest chunk that write passes to a single bulkTransfer call.
     */
    final int MAX_PACKET_SIZE = 16 * 1024;

    public WaiterThread(UsbDeviceConnection deviceConnection,
        UsbInterface usbInterface)
    {
      this.deviceConnection = deviceConnection;
      this.serial = this.deviceConnection.getSerial();
      UsbEndpoint epOut = null;
      UsbEndpoint epIn = null;
      for (int i = 0; i < usbInterface.getEndpointCount(); ++i)
      {
        final UsbEndpoint ep = usbInterface.getEndpoint(i);
        // Only bulk endpoints are kept; if there are several in one direction, the last one wins.
        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
        {
          if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
          {
            epOut = ep;
          }
          else
          {
            epIn = ep;
          }
        }
      }
      if (epOut == null || epIn == null)
      {
        throw new IllegalArgumentException("not all endpoints found");
      }
      endpointOut = epOut;
      endpointIn = epIn;
    }

    /**
     * Runs on the caller's thread, not the reader thread.
     */
    void write(byte[] buffer)
    {
      // A 40000-byte buffer goes out as 16384, 16384 and 7232 bytes, at offsets 0, 16384 and
      // 32768.
      for (int offset = 0; offset < buffer.length; offset += MAX_PACKET_SIZE)
      {
        int size = (offset + MAX_PACKET_SIZE > buffer.length) ? buffer.length
            - offset : MAX_PACKET_SIZE;
        byte[] buf = BXLUtility.copyOfRange(buffer, offset, offset + size);
        final int result = deviceConnection
            .bulkTransfer(endpointOut, buf, buf.length, 0);
        // A negative result skips the remaining chunks, and nothing is reported to the caller.
        if (result < 0)
        {
          break;
        }
      }
    }

    @Override
    public void run()
    {
      // The receive buffer is reused, so each read is copied before it is queued.
      byte[] buffer = new byte[1024];
      try
      {
        for (;;)
        {
          // The interrupt flag is checked only between transfers; a timeout of 0 makes
          // bulkTransfer wait with no limit.
          if (Thread.currentThread().isInterrupted())
            break;

          final int result = deviceConnection.bulkTransfer(endpointIn, buffer,
              buffer.length, 0);
          if (result > 0)
          {
            byte[] readBuf = BXLUtility.copyOfRange(buffer, 0, result);
            // put blocks while the queue is full; an interrupt during put ends the loop through
            // the catch below.
            readQueue.put(readBuf);
          }
          else if (result < 0)
          {
            break;
          }
        }
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      finally
      {
        // JavaPOS power state "off/offline"
        service.getProperties().setPowerState(2004);
      }
    }
  }
}
