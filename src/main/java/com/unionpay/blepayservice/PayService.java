/*
 * Bound Android service whose onCreate builds one GDBleServiceImp on the application context. Its
 * onBind returns that same binder to each client.
 */
package com.unionpay.blepayservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PayService extends Service
{
  private static final String TAG = "PayService";
  private GDBleServiceImp mBleServiceImp;

  public PayService()
  {
    Log.v(TAG, "PayService");
  }

  public IBinder onBind(Intent localIntent)
  {
    Log.v("onBind", "onBind");
    // onCreate runs before onBind, so this field is already set when it is returned.
    return this.mBleServiceImp;
  }

  public void onCreate()
  {
    super.onCreate();
    Log.v("onCreate", "onCreate");
    this.mBleServiceImp = new GDBleServiceImp(getApplicationContext());
  }

  public void onDestroy()
  {
    super.onDestroy();
    Log.v("onDestroy", "onDestroy");
  }
}
