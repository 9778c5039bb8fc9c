/*
 * Game launch activity that sets a splash image, loads the native library and sets packagePath.
 */
package belvatix.GrandfatherClock;

import android.os.Bundle;

import com.cs.CSPlayGameActivity;

public class GrandfatherClock extends CSPlayGameActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        SPLASH_ID = R.drawable.launchimage;
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs once at class load, before any onCreate.
     */
    static
    {
        System.loadLibrary("GrandfatherClock");
        packagePath = "belvatix.GrandfatherClock";
    }
}
