/*
 * Binder interface with one remote call, getLastSong, which returns a String. Stub receives
 * incoming transactions, checks the interface token and dispatches each call to the subclass's
 * getLastSong, writing the result into the reply parcel.
 */
package fm.whistle;

public interface WhistleAIDL extends android.os.IInterface {


    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements WhistleAIDL {
        private static final java.lang.String DESCRIPTOR = "fm.whistle.WhistleAIDL";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers with the descriptor so a client can check it reached this interface;
                // unknown codes fall through to Binder's default handling.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getLastSong: {
                    // Fails with a SecurityException when the caller's interface token does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getLastSong();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Derived from FIRST_CALL_TRANSACTION plus the method's index; a client must send this
         * same code.
         */
        static final int TRANSACTION_getLastSong = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public java.lang.String getLastSong() throws android.os.RemoteException;
}
