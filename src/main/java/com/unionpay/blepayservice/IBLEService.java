/*
 * Defines the six-operation secure-element interface and its binder plumbing. The Stub unpacks
 * each incoming transaction, calls the matching local method and writes the result into the reply.
 * The Proxy packs a client's call into parcels and sends it through the remote binder. Both sides
 * must agree on the descriptor, the transaction codes and the order of written values, because
 * parcels carry no field names.
 */
package com.unionpay.blepayservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract interface IBLEService extends IInterface
{
  public abstract int init() throws RemoteException;

  public abstract Channel openLogicChannel(byte[] aid) throws RemoteException;

  public abstract int closeLogicChannel(int channelNumber) throws RemoteException;

  public abstract String bleSEStatus() throws RemoteException;

  public abstract String getBTCInfo() throws RemoteException;

  public abstract String getCPLCInfo() throws RemoteException; // 获取芯片硬件信息

  public static abstract class Stub extends Binder implements IBLEService
  {
    /**
     * The Proxy writes this as the interface token and the Stub checks it with enforceInterface,
     * so both sides must hold the same string.
     */
    private static final String DESCRIPTOR = "com.unionpay.blepayservice.IBLEService";
    /**
     * These codes identify the method across processes. Renumbering any of them makes the Proxy
     * and a remote Stub dispatch to different methods.
     */
    static final int TRANSACTION_init = 1;
    static final int TRANSACTION_openLogicChannel = 2;
    static final int TRANSACTION_closeLogicChannel = 3;
    static final int TRANSACTION_bleSEStatus = 4;
    static final int TRANSACTION_getBTCInfo = 5;
    static final int TRANSACTION_getCPLCInfo = 6;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns the object itself when the binder lives in this process, so calls skip parceling.
     * Otherwise it wraps the binder in a Proxy. A null binder gives null.
     */
    public static IBLEService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IBLEService))) {
        return (IBLEService)iin;
      }
      return new Proxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code,Parcel data,Parcel reply,int flags)
      throws RemoteException
    {
      switch (code)
      {
      // INTERFACE_TRANSACTION is the framework's descriptor query and is answered without an
      // interface check.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_init:
        // Each case checks the caller's token first, then writes the no-exception marker before
        // the result. This matches the order in which the Proxy reads them.
        data.enforceInterface(DESCRIPTOR);
        int _result = init();
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      case TRANSACTION_openLogicChannel:
        data.enforceInterface(DESCRIPTOR);
        byte[] aid = data.createByteArray();
        Channel _result1 = openLogicChannel(aid);
        reply.writeNoException();
        // A leading int says whether a Channel follows: 1 followed by the parcelled Channel, or 0
        // for null.
        if (_result1 != null) {
          reply.writeInt(1);
          _result1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      case TRANSACTION_closeLogicChannel:
        data.enforceInterface(DESCRIPTOR);
        int channelNumber = data.readInt();
        int _result2 = closeLogicChannel(channelNumber);
        reply.writeNoException();
        reply.writeInt(_result2);
        return true;
      case TRANSACTION_bleSEStatus:
        data.enforceInterface(DESCRIPTOR);
        String _result3 = bleSEStatus();
        reply.writeNoException();
        reply.writeString(_result3);
        return true;
        case TRANSACTION_getBTCInfo:
          data.enforceInterface(DESCRIPTOR);

          String _btcInfo = getBTCInfo();
          reply.writeNoException();
          reply.writeString(_btcInfo);
          return true;
        case TRANSACTION_getCPLCInfo:
          data.enforceInterface(DESCRIPTOR);
          String _cplcInfo = getCPLCInfo();
          reply.writeNoException();
          reply.writeString(_cplcInfo);
          return true;
      }
      // Unknown codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
      implements IBLEService
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public int init() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_init, _data, _reply, 0);
          // Rethrows any exception the service side wrote, before the result is read.
          _reply.readException();
          int _result = _reply.readInt();
          return _result; } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public Channel openLogicChannel(byte[] aid)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(aid);
          this.mRemote.transact(TRANSACTION_openLogicChannel, _data, _reply, 0);
          _reply.readException();
          Channel _result;
          // Reads the flag written by onTransact. Channel.CREATOR must read fields in the same
          // order that writeToParcel wrote them.
          if (_reply.readInt() != 0) {
            _result = Channel.CREATOR.createFromParcel(_reply);
          }
          else
          {
            _result = null;
          }
          return _result; } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public int closeLogicChannel(int channelNumber) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(channelNumber);
          this.mRemote.transact(TRANSACTION_closeLogicChannel, _data, _reply, 0);
          _reply.readException();
          int _result = _reply.readInt();
          return _result; } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String bleSEStatus() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_bleSEStatus, _data, _reply, 0);
          _reply.readException();
          String _result = _reply.readString();
          return _result; } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getBTCInfo() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getBTCInfo, _data, _reply, 0);
          _reply.readException();
          String _result = _reply.readString();
          return _result; } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getCPLCInfo() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getCPLCInfo, _data, _reply, 0);
          _reply.readException();
          String _result = _reply.readString();
          return _result; } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
