package org.cocos2dx.javascript.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * The base of the game's services: AppActivity creates each one and hands it the activity through
 * init. The lifecycle methods mirror the activity's.
 */
public abstract class SDKClass {

    public abstract Context getContext();

    /**
     * AppActivity calls this from onCreate. The activity it passes is what UMeng's getContext
     * later gives back.
     */
    public abstract void init(Context context);

    public abstract void setGLSurfaceView(GLSurfaceView glSurfaceView);

    public abstract void onRestart();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onBackPressed();

    public abstract void onConfigurationChanged(Configuration configuration);

    public abstract void onRestoreInstanceState(Bundle bundle);

    public abstract void onSaveInstanceState(Bundle bundle);

    public abstract void onNewIntent(Intent intent);

    /**
     * Each lifecycle method takes the same arguments as the activity method of the same name.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);
}
