// Stand-in for the Ciontek device's AIDL interface of its "posmanager" service: the members the app calls.
package com.ciontek.ciontekposservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICiontekPosService extends IInterface {
  int Lib_PrnInit() throws RemoteException;

  int Lib_PrnCheckStatus() throws RemoteException;

  int Lib_PrnBmp(Bitmap bitmap) throws RemoteException;

  int Lib_PrnStart() throws RemoteException;

  String getDeviceId() throws RemoteException;

  abstract class Stub extends Binder implements ICiontekPosService {
    public static final String DESCRIPTOR = "com.ciontek.ciontekposservice.ICiontekPosService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The service behind the binder; only a service in this process is reached. */
    public static ICiontekPosService asInterface(IBinder binder) {
      return binder == null ? null : (ICiontekPosService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
