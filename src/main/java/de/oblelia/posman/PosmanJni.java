/*
 * Static entry points into native code; the static block loads both libraries when the class is
 * first used, so every native method can be resolved before it runs.
 */
package de.oblelia.posman;

public class PosmanJni
{

// native libraries backing the methods below
static
{
   System.loadLibrary("log");
 System.loadLibrary("posmanjni");
}

public static native String test(String value);
public static native void key(int value);
public static native void idle();
public static native void init (String localPath, MainActivity activity, int timeZoneOffset, String macAddress, int columnCount);
public static native void  mouse(int x, int y);


}
