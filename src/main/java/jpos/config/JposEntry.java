package jpos.config;

/**
 * One device of the JavaPOS configuration file, known by its logical name.
 */
public class JposEntry
{

  private final String logicalName;

  public JposEntry(String logicalName)
  {
    this.logicalName = logicalName;
  }

  public String getLogicalName()
  {
    return logicalName;
  }
}
