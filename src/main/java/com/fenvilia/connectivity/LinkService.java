package com.fenvilia.connectivity;

import com.fenvilia.services.CommonService;
import com.fenvilia.util.BXLUtility;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;

/**
 * A connection over a stream link (Bluetooth socket, TCP socket): writes go to its output stream,
 * a reader thread puts what arrives into the read queue until the link ends.
 */
abstract class LinkService
{

  static final int STATE_NONE = 0;

  static final int STATE_CONNECTED = 3;

  private final CommonService service;

  private final BlockingQueue<byte[]> readQueue;

  private volatile int state = STATE_NONE;

  private Closeable link;

  private OutputStream outputStream;

  LinkService(CommonService service, BlockingQueue<byte[]> readQueue)
  {
    this.service = service;
    this.readQueue = readQueue;
  }

  void start(Closeable link, final InputStream inputStream,
      OutputStream outputStream)
  {
    this.link = link;
    this.outputStream = outputStream;
    state = STATE_CONNECTED;
    new Thread()
    {
      @Override
      public void run()
      {
        byte[] buffer = new byte[1024];
        try
        {
          for (int result; (result = inputStream.read(buffer)) >= 0;)
          {
            if (result > 0)
            {
              readQueue.put(BXLUtility.copyOfRange(buffer, 0, result));
            }
          }
        }
        catch (IOException | InterruptedException e)
        {
          // the link was closed
        }
        finally
        {
          state = STATE_NONE;
          // JavaPOS power state "off/offline"
          service.getProperties().setPowerState(2004);
        }
      }
    }.start();
  }

  public void write(byte[] buffer)
  {
    try
    {
      outputStream.write(buffer);
      outputStream.flush();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Closes the link; the state becomes STATE_NONE once the reader thread has ended.
   */
  public void stop()
  {
    try
    {
      if (link != null)
      {
        link.close();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public int getState()
  {
    return state;
  }
}
