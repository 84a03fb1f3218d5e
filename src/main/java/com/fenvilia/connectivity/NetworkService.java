/*
 * Connects a LinkService over TCP: once the socket is connected, start takes over its streams for
 * writing and for reading into the queue.
 */
package com.fenvilia.connectivity;

import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

public class NetworkService extends LinkService
{

  public NetworkService(CommonService service, BlockingQueue<byte[]> readQueue)
  {
    super(service, readQueue);
  }

  public void connect(String host, int port) throws IOException
  {
    // Timeout 0 makes the connect block until it succeeds or fails.
    connect(host, port, 0);
  }

  /**
   * Opens a TCP connection; timeout in milliseconds, 0 waits without limit.
   */
  void connect(String host, int port, int timeout) throws IOException
  {
    Socket socket = new Socket();
    try
    {
      socket.connect(new InetSocketAddress(host, port), timeout);
    }
    catch (IOException e)
    {
      // The socket is closed on failure, so start is only reached with a connected socket.
      socket.close();
      throw e;
    }
    start(socket, socket.getInputStream(), socket.getOutputStream());
  }
}
