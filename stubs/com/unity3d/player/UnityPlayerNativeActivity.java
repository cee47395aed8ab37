package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's player classes: the game's activity, a plain Activity here. */
public class UnityPlayerNativeActivity extends Activity {
}
