package com.obvelor.oyun;

import android.app.Activity;

/**
 * Stand-in for the game's activity (Unity's, in the real game); not the game itself. Sistem
 * registers it as the app's launcher, so that the plug-in's notifications open it.
 */
public class OyunEtkinligi extends Activity
{
}
