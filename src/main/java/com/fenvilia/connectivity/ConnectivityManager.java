/*
 * Opens one connection to a device over a transport chosen by a bus name string (Bluetooth,
 * Ethernet or Wi-Fi, USB, or Wi-Fi Direct), then sends writes and disconnects through the matching
 * service. The connection attempt runs on a single-thread executor, and the caller blocks on its
 * future, with or without a time limit. connectionType is set in connect and read by write and
 * disconnect, so connect has to come first. The timeout stored by connect is later used by
 * disconnect while it waits for the executor thread to end.
 */
package com.fenvilia.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.fenvilia.services.CommonService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import jpos.JavaPOSContext;

public class ConnectivityManager
{

  /**
   * Created on the first getInstance call, which is synchronized so that concurrent first calls
   * still get a single instance.
   */
  private static ConnectivityManager instance;

  private ConnectivityManager()
  {
  }

  public static synchronized ConnectivityManager getInstance()
  {
    if (instance == null)
    {
      instance = new ConnectivityManager();
    }
    return instance;
  }

  public enum ConnectionType
  {
    NONE, BLUETOOTH, NETWORK, USB, WIFI_DIRECT
  }

  /**
   * Set before the connection task runs, so it keeps the chosen type even if the connect attempt
   * then fails or times out.
   */
  private ConnectionType connectionType = ConnectionType.NONE;

  private BluetoothService bluetoothService;

  private NetworkService networkService;

  private UsbService usbService;

  private WifiP2pService wifiP2pService;

  /**
   * True only while a write call is passing a buffer to a service, so another thread can poll
   * isWriting.
   */
  private final AtomicBoolean isWriting = new AtomicBoolean();

  /**
   * Stored by connect and reused by disconnect as the wait slice for awaitTermination.
   */
  private int timeout;

  private ExecutorService executorService;

  public ConnectionType getConnectionType()
  {
    return connectionType;
  }

  /**
   * The result comes from the future: a TimeoutException if the task runs longer than timeout
   * milliseconds, and an ExecutionException wrapping any exception from the service's connect. An
   * unknown deviceBus leaves task null, so nothing runs and connectionType is unchanged.
   */
  public void connect(final CommonService service,
    final BlockingQueue<byte[]> readQueue, String deviceBus, final String address,
    final int timeout) throws InterruptedException, ExecutionException,
        TimeoutException
  {
    this.timeout = timeout;
    Callable<?> task = null;
    if (deviceBus.equals("Bluetooth"))
    {
      connectionType = ConnectionType.BLUETOOTH;
      task = new Callable<Void>()
      {
        @Override
        public Void call() throws Exception
        {
          // A previous service of the same kind is stopped before it is replaced, so each
          // transport holds at most one service.
          if (bluetoothService != null)
          {
            bluetoothService.stop();
            bluetoothService = null;
          }
          bluetoothService = new BluetoothService(service, readQueue);
          BluetoothAdapter bluetoothAdapter = BluetoothAdapter
              .getDefaultAdapter();
          BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
          // The flag is true only when the device runs API level GINGERBREAD_MR1 or lower.
          bluetoothService.connect(device,
              Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1);
          return null;
        }
      };
    }
    else if (deviceBus.equals("Ethernet") || deviceBus.equals("Wi-Fi"))
    {
      connectionType = ConnectionType.NETWORK;
      task = new Callable<Void>()
      {
        @Override
        public Void call() throws Exception
        {
          if (networkService != null)
          {
            networkService.stop();
            networkService = null;
          }
          networkService = new NetworkService(service, readQueue);
          // Used when address has no colon. "host" connects to port 9100, while "host:6000" splits
          // into "host" and "6000" and connects to port 6000.
          int port = 9100;
          // address may be given as "host:port"
          String[] splitAddress = address.split(":");
          if (splitAddress.length > 1)
          {
            networkService.connect(splitAddress[0], Integer.valueOf(splitAddress[1]));
          }
          else
            networkService.connect(address, port);
          return null;
        }
      };
    }
    else if (deviceBus.equals("USB"))
    {
      connectionType = ConnectionType.USB;
      task = new Callable<Void>()
      {
        @Override
        public Void call() throws Exception
        {
          if (usbService != null)
          {
            usbService.disconnect();
            usbService = null;
          }
          usbService = new UsbService(JavaPOSContext.getInstance().getContext(),
              service, readQueue);
          usbService.connect();
          return null;
        }
      };
    }
    else if (deviceBus.equals("Wi-Fi Direct"))
    {
      connectionType = ConnectionType.WIFI_DIRECT;
      task = new Callable<Void>()
      {
        @Override
        public Void call() throws Exception
        {
          if (wifiP2pService != null)
          {
            wifiP2pService.disconnect();
            wifiP2pService = null;
          }
          wifiP2pService = new WifiP2pService(JavaPOSContext.getInstance()
              .getContext(), service, readQueue);
          // Wi-Fi Direct always uses port 9100 and passes the connect timeout on to the service.
          wifiP2pService.connect(address, 9100, timeout);
          return null;
        }
      };
    }

    if (task != null)
    {
      // an executor left by an earlier connect ends its thread after its task
      if (executorService != null)
      {
        // shutdown does not interrupt a task that is still running; it only stops the old executor
        // from taking new ones.
        executorService.shutdown();
      }
      // create and execute command thread
      executorService = Executors.newSingleThreadExecutor();
      // create future
      if (timeout > 0)
      {
        Future<?> future = executorService.submit(task);
        // A timeout does not cancel the task, which keeps running on the executor thread until
        // disconnect calls shutdownNow.
        future.get(timeout, TimeUnit.MILLISECONDS);
      }
      else
      {
        Future<?> future = executorService.submit(task);
        future.get();
      }
    }
  }

  /**
   * Stops the service named by connectionType, resets the type to NONE, then interrupts the
   * executor thread and waits for it to end.
   */
  public void disconnect()
  {
    switch (connectionType)
    {
      case BLUETOOTH:
        bluetoothService.stop();
        // Blocks until the service reports STATE_NONE before the reference is dropped.
        while (bluetoothService.getState() != BluetoothService.STATE_NONE)
          ;
        bluetoothService = null;
        break;
      case NETWORK:
        networkService.stop();
        while (networkService.getState() != NetworkService.STATE_NONE)
          ;
        networkService = null;
        break;
      // USB and Wi-Fi Direct drop their service right after disconnect, without waiting for a
      // state.
      case USB:
        usbService.disconnect();
        usbService = null;
        break;
      case WIFI_DIRECT:
        wifiP2pService.disconnect();
        wifiP2pService = null;
        break;
      case NONE:
        break;
      default:
        break;
    }
    connectionType = ConnectionType.NONE;

    if (executorService != null)
    {
      // Interrupts a connection task that may still be running, for example one that went past the
      // connect timeout.
      executorService.shutdownNow();
      // wait for command thread to shutdown
      try
      {
        // Each call waits up to timeout milliseconds, and the loop repeats until the thread has
        // ended. An interrupt leaves the loop early, but the reference is still cleared.
        while (!executorService.awaitTermination(timeout,
            TimeUnit.MILLISECONDS))
          ;
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      executorService = null;
    }
  }

  /**
   * With connectionType NONE the buffer is dropped silently.
   */
  public void write(byte[] buffer)
  {
    switch (connectionType)
    {
      case BLUETOOTH:
        isWriting.set(true);
        bluetoothService.write(buffer);
        isWriting.set(false);
        break;
      case NETWORK:
        isWriting.set(true);
        networkService.write(buffer);
        isWriting.set(false);
        break;
      case USB:
        isWriting.set(true);
        usbService.write(buffer);
        isWriting.set(false);
        break;
      case WIFI_DIRECT:
        isWriting.set(true);
        wifiP2pService.write(buffer);
        isWriting.set(false);
        break;
      case NONE:
        break;
    }
  }

  public boolean isWriting()
  {
    return isWriting.get();
  }

}
