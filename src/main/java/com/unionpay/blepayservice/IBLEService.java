package com.unionpay.blepayservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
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
    private static final String DESCRIPTOR = "com.unionpay.blepayservice.IBLEService";
    static final int TRANSACTION_init = 1;
    static final int TRANSACTION_openLogicChannel = 2;
    static final int TRANSACTION_closeLogicChannel = 3;
    static final int TRANSACTION_bleSEStatus = 4;
    static final int TRANSACTION_getBTCInfo = 5;
    static final int TRANSACTION_getCPLCInfo = 6;

    public Stub()
    {
      attachInterface(this, "com.unionpay.blepayservice.IBLEService");
    }

    public static IBLEService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.unionpay.blepayservice.IBLEService");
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
      case 1598968902:
        reply.writeString("com.unionpay.blepayservice.IBLEService");
        return true;
      case 1:
        data.enforceInterface("com.unionpay.blepayservice.IBLEService");
        int _result = init();
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      case 2:
        data.enforceInterface("com.unionpay.blepayservice.IBLEService");
        byte[] aid = data.createByteArray();
        Channel _result1 = openLogicChannel(aid);
        reply.writeNoException();
        if (_result1 != null) {
          reply.writeInt(TRANSACTION_init);
          _result1.writeToParcel(reply, TRANSACTION_init);
        } else {
          reply.writeInt(0);
        }
        return true;
      case 3:
        data.enforceInterface("com.unionpay.blepayservice.IBLEService");
        int channelNumber = data.readInt();
        int _result2 = closeLogicChannel(channelNumber);
        reply.writeNoException();
        reply.writeInt(_result2);
        return true;
      case 4:
        data.enforceInterface("com.unionpay.blepayservice.IBLEService");
        String _result3 = bleSEStatus();
        reply.writeNoException();
        reply.writeString(_result3);
        return true;
        case 5:
          data.enforceInterface("com.unionpay.blepayservice.IBLEService");

          String _btcInfo = getBTCInfo();
          reply.writeNoException();
          reply.writeString(_btcInfo);
          return true;
        case 6:
          data.enforceInterface("com.unionpay.blepayservice.IBLEService");
          String _cplcInfo = getCPLCInfo();
          reply.writeNoException();
          reply.writeString(_cplcInfo);
          return true;
      }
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
        return "com.unionpay.blepayservice.IBLEService";
      }

      public int init() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");
          this.mRemote.transact(1, _data, _reply, 0);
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
          _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");
          _data.writeByteArray(aid);
          this.mRemote.transact(2, _data, _reply, 0);
          _reply.readException();
          Channel _result;
          if (_reply.readInt() != 0) {
            _result = (Channel)Channel.CREATOR.createFromParcel(_reply);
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
          _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");
          _data.writeInt(channelNumber);
          this.mRemote.transact(3, _data, _reply, 0);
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
          _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");
          this.mRemote.transact(4, _data, _reply, 0);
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
          _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");
          this.mRemote.transact(5, _data, _reply, 0);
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
          _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");
          this.mRemote.transact(6, _data, _reply, 0);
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
