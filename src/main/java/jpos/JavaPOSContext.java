package jpos;

import android.content.Context;

/**
 * Holds the Android context of the last POSPrinter created, for the services that need one (USB,
 * Wi-Fi Direct).
 */
public class JavaPOSContext
{

  private static JavaPOSContext instance;

  private Context context;

  private JavaPOSContext()
  {
  }

  public static synchronized JavaPOSContext getInstance()
  {
    if (instance == null)
    {
      instance = new JavaPOSContext();
    }
    return instance;
  }

  public Context getContext()
  {
    return context;
  }

  void setContext(Context context)
  {
    this.context = context;
  }
}
