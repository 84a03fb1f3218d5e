package com.fenvilia.services;

/**
 * The state of one opened device that its connection reports to.
 */
public class CommonService
{

  private final Properties properties = new Properties();

  public Properties getProperties()
  {
    return properties;
  }

  public static class Properties
  {

    private volatile int powerState;

    public int getPowerState()
    {
      return powerState;
    }

    public void setPowerState(int powerState)
    {
      this.powerState = powerState;
    }
  }
}
