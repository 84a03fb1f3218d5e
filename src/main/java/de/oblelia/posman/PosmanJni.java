package de.oblelia.posman;

public class PosmanJni
{

// native libraries backing the methods below
static
{
   System.loadLibrary("log");
 // Runs once on first use; a missing library throws UnsatisfiedLinkError here.
 System.loadLibrary("posmanjni");
}

public static native String test(String value);
public static native void key(int value);
public static native void idle();
public static native void init (String sql, MainActivity act, int welt, String pathlist, int ulist);
public static native void  mouse(int value, int value2);


}
