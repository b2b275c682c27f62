/*
 * Binder interface for sending raw command APDUs over an opened channel, with the same Stub and
 * Proxy split. The Stub decodes a transaction and calls close, isClosed or transmit locally. The
 * Proxy marshals those same calls from another process and unpacks the reply.
 */
package com.unionpay.blepayservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IBLETransCMDService extends IInterface
{
  public abstract boolean isClosed()
    throws RemoteException;

  public abstract int close()
    throws RemoteException;

  public abstract byte[] transmit(byte[] commandAPDU)
    throws RemoteException;

  public static abstract class Stub extends Binder implements IBLETransCMDService
  {
    private static final String DESCRIPTOR = "com.unionpay.blepayservice.IBLETransCMDService";
    /**
     * These codes overlap IBLEService's numbers, but the separate descriptor keeps the two apart.
     * Only this Stub and this Proxy must stay in step.
     */
    static final int TRANSACTION_close = 1;
    static final int TRANSACTION_isClosed = 2;
    static final int TRANSACTION_transmit = 3;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Same lookup as in IBLEService: the local object when in-process, a Proxy otherwise, and null
     * for a null binder.
     */
    public static IBLETransCMDService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IBLETransCMDService))) {
        return (IBLETransCMDService)iin;
      }
      return new Proxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code,Parcel data,Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_close:
        data.enforceInterface(DESCRIPTOR);
        int _result = close();
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      case TRANSACTION_isClosed:
        data.enforceInterface(DESCRIPTOR);
        boolean _result_1 = isClosed();
        reply.writeNoException();
        // Parcels carry booleans as ints, 1 for true and 0 for false. The Proxy treats any nonzero
        // value as true.
        reply.writeInt(_result_1 ? 1 : 0);
        return true;
      case TRANSACTION_transmit:
        data.enforceInterface(DESCRIPTOR);
        byte[] commandAPDU = data.createByteArray();
        byte[] _result_2 = transmit(commandAPDU);
        reply.writeNoException();
        // writeByteArray records a null array as length -1, which createByteArray on the client
        // turns back into null.
        reply.writeByteArray(_result_2); return true;
      }

      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
      implements IBLETransCMDService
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

      public boolean isClosed() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_isClosed, _data, _reply, 0);
          _reply.readException();
          boolean _result = _reply.readInt() != 0;
          return _result; } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public int close() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_close, _data, _reply, 0);
          _reply.readException();
          int _result = _reply.readInt();
          return _result; } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the command bytes after the token; the reply carries only the marker and the
       * response array.
       */
      public byte[] transmit(byte[] commandAPDU) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(commandAPDU);
          this.mRemote.transact(TRANSACTION_transmit, _data, _reply, 0);
          _reply.readException();
          byte[] _result = _reply.createByteArray();
          return _result; } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
