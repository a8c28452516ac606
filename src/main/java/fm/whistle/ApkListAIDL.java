/*
 * Exposes one cross-process call that returns a string, with Stub as the serving side and Proxy as
 * the calling side. asInterface hands back the local Stub when the binder is in this process and
 * otherwise wraps it in a Proxy. The Proxy writes the interface token and sends the call code,
 * then reads an exception header and the string. onTransact checks the token, calls getApkList and
 * writes those two parts in the same order.
 */
package fm.whistle;

/**
 * Binder interface for the app manager's list of third-party apps. Both sides must share
 * DESCRIPTOR, the transaction code and the parcel layout of the call.
 */
public interface ApkListAIDL extends android.os.IInterface
{
  String getApkList() throws android.os.RemoteException;

  abstract class Stub extends android.os.Binder implements ApkListAIDL
  {
    private static final java.lang.String DESCRIPTOR = "fm.whistle.ApkListAIDL";

    /**
     * Attaches the stub to its interface, so asInterface finds it in the same process.
     */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public android.os.IBinder asBinder()
    {
      return this;
    }

    public static ApkListAIDL asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // queryLocalInterface finds only a binder in this process that attached DESCRIPTOR, so any
      // other binder goes to a Proxy.
      if (((iin!=null)&&(iin instanceof ApkListAIDL))) {
        return ((ApkListAIDL)iin);
      }
      return new ApkListAIDL.Stub.Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_getApkList: {
          // A caller whose token differs from DESCRIPTOR is refused here, before the
          // implementation runs.
          data.enforceInterface(DESCRIPTOR);
          String _result = this.getApkList();
          // The exception header comes first because the Proxy's readException reads it before the
          // string.
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
      }
      // Codes other than these two get Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements ApkListAIDL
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
      public String getApkList() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getApkList, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          // Both parcels go back to the pool even when transact throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Proxy and onTransact must agree on this code.
     */
    static final int TRANSACTION_getApkList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }

}
