/*
 * Joins a Wi-Fi Direct peer through Android's WifiP2pManager and then reaches it over TCP through
 * an inner NetworkService, which also carries writes and fills the shared read queue. The
 * manager's callbacks run on a private HandlerThread and reach the waiting caller through a
 * blocking queue, so connect moves step by step against a single deadline. disconnect closes the
 * TCP link, removes the group and stops the handler thread.
 */
package com.fenvilia.connectivity;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.HandlerThread;

import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WifiP2pService
{

  private final Context context;

  private final NetworkService networkService;

  private WifiP2pManager wifiP2pManager;

  private WifiP2pManager.Channel channel;

  private HandlerThread handlerThread;

  public WifiP2pService(Context context, CommonService service,
      BlockingQueue<byte[]> readQueue)
  {
    this.context = context;
    networkService = new NetworkService(service, readQueue);
  }

  /**
   * Connects to the Wi-Fi Direct peer, waits until Android reports the group formed, then opens a
   * TCP connection to the group owner's port, all within timeout milliseconds (0 waits without
   * limit).
   */
  void connect(String peerAddress, int port, int timeout) throws Exception
  {
    // One deadline covers every step. With timeout 500, each wait gets whatever remains of those
    // 500 ms; timeout 0 becomes Integer.MAX_VALUE ms.
    long end = System.currentTimeMillis()
        + (timeout > 0 ? timeout : Integer.MAX_VALUE);
    handlerThread = new HandlerThread("WifiP2pService");
    handlerThread.start();
    wifiP2pManager = (WifiP2pManager) context
        .getSystemService(Context.WIFI_P2P_SERVICE);
    // The callbacks use the handler thread's looper, so they can run while the calling thread
    // blocks in nextAnswer.
    channel = wifiP2pManager.initialize(context, handlerThread.getLooper(),
        null);

    // Both listeners share this queue: it first receives the Boolean from connect, then a
    // WifiP2pInfo for each request.
    final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
    WifiP2pConfig config = new WifiP2pConfig();
    config.deviceAddress = peerAddress;
    wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener()
    {
      @Override
      public void onSuccess()
      {
        answers.add(Boolean.TRUE);
      }

      @Override
      public void onFailure(int reason)
      {
        answers.add(Boolean.FALSE);
      }
    });
    // The cast holds because only the connect listener has been registered at this point.
    if (!(Boolean) nextAnswer(answers, end))
    {
      throw new IOException("Wi-Fi Direct connect failed");
    }

    WifiP2pManager.ConnectionInfoListener listener = new WifiP2pManager.ConnectionInfoListener()
    {
      @Override
      public void onConnectionInfoAvailable(WifiP2pInfo info)
      {
        // A null info becomes an empty WifiP2pInfo whose groupFormed is false, so the loop asks
        // again instead of dereferencing null.
        answers.add(info != null ? info : new WifiP2pInfo());
      }
    };
    WifiP2pInfo info;
    // The loop asks every 100 ms until the group is formed and has an owner address. Each wait is
    // bounded by the deadline through nextAnswer.
    for (;;)
    {
      wifiP2pManager.requestConnectionInfo(channel, listener);
      info = (WifiP2pInfo) nextAnswer(answers, end);
      if (info.groupFormed && info.groupOwnerAddress != null)
      {
        break;
      }
      Thread.sleep(100);
    }
    // The TCP connect gets the remaining time, but at least 1 ms, because 0 would mean no limit.
    networkService.connect(info.groupOwnerAddress.getHostAddress(), port,
        (int) Math.max(1, end - System.currentTimeMillis()));
  }

  private static Object nextAnswer(BlockingQueue<Object> answers, long end)
      throws InterruptedException, TimeoutException
  {
    // Once the deadline has passed, the wait is zero or negative, so poll returns at once and an
    // empty queue gives a TimeoutException.
    Object answer = answers.poll(end - System.currentTimeMillis(),
        TimeUnit.MILLISECONDS);
    if (answer == null)
    {
      throw new TimeoutException("Wi-Fi Direct group not formed");
    }
    return answer;
  }

  void write(byte[] buffer)
  {
    networkService.write(buffer);
  }

  void disconnect()
  {
    networkService.stop();
    // channel is still null if connect never ran.
    if (channel != null)
    {
      wifiP2pManager.removeGroup(channel, null);
    }
    if (handlerThread != null)
    {
      handlerThread.quitSafely();
    }
  }
}
