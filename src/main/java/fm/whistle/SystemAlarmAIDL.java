/*
 * Defines a Binder interface with two calls, one returning remaining seconds as a string and one
 * setting sleep seconds, in the standard AIDL shape. Stub is the service side: onTransact decodes
 * each incoming transaction by its code and calls the implementation. Proxy is the client side: it
 * writes the interface token and arguments into a Parcel, calls transact, and reads the reply.
 * asInterface picks the local object or a Proxy, and both sides must agree on DESCRIPTOR, the
 * transaction codes and the order of values in each Parcel.
 */
package fm.whistle;

public interface SystemAlarmAIDL extends android.os.IInterface
{
  String getRemainingSeconds() throws android.os.RemoteException;
  boolean setSleepSeconds(int seconds) throws android.os.RemoteException;

  abstract class Stub extends android.os.Binder implements SystemAlarmAIDL
  {
    /**
     * The proxy writes this token first and the stub checks it with enforceInterface before
     * reading arguments.
     */
    private static final java.lang.String DESCRIPTOR = "fm.whistle.SystemAlarmAIDL";

    /**
     * Attaches the stub to its interface, so asInterface finds it in the same process.
     */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static SystemAlarmAIDL asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface returns the attached stub when the binder lives in this process, so
      // calls skip parceling; otherwise the remote binder is wrapped in a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof SystemAlarmAIDL))) {
        return ((SystemAlarmAIDL)iin);
      }
      return new SystemAlarmAIDL.Stub.Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code) {
        // Answers the framework's interface query with the descriptor.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_getRemainingSeconds:{
          data.enforceInterface(DESCRIPTOR);
          String _result = this.getRemainingSeconds();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setSleepSeconds:
          data.enforceInterface(DESCRIPTOR);
          int seconds = data.readInt();
          boolean _result = this.setSleepSeconds(seconds);
          reply.writeNoException();
          // The boolean travels as an int, 1 or 0; the proxy treats any nonzero value as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
      }
      // Codes not handled here go to the Binder default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements SystemAlarmAIDL
    {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder()
      {
        return mRemote;
      }

      @Override
      public String getRemainingSeconds() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getRemainingSeconds, _data, _reply, 0);
          // readException rethrows an exception the service wrote into the reply; the stub writes
          // writeNoException before its result.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public boolean setSleepSeconds(int seconds) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();

        boolean _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          // Must be written in the same order the stub reads it with readInt.
          _data.writeInt(seconds);
          mRemote.transact(Stub.TRANSACTION_setSleepSeconds, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION, +0 and +1, and client and service must use
     * the same values.
     */
    static final int TRANSACTION_getRemainingSeconds = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_setSleepSeconds = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }

}
