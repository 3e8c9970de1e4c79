/*
 * Base for binder proxies. Subclasses call obtainParcelWithToken, write arguments, then hand the
 * parcel to transactAndReadException or transactOneway. The first waits for a reply and rethrows
 * any exception the remote side wrote. The second sends without a reply. Both recycle the parcel
 * they are given, so a caller must not reuse it. Any checked exception from the binder escapes
 * unchecked through sneakyThrow.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class RemoteInterfaceProxy implements IInterface {

    private final IBinder binder;
    private final String interfaceName;

    protected RemoteInterfaceProxy(IBinder binder, String interfaceName) {
        this.binder = binder;
        this.interfaceName = interfaceName;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel obtainParcelWithToken() {
        Parcel parcel = Parcel.obtain();
        // The token lets the receiving side check that the call targets the expected interface
        // name.
        parcel.writeInterfaceToken(this.interfaceName);
        return parcel;
    }

    protected final void transactAndReadException(int code, Parcel parcel) {
        try {
            // Obtained outside the inner try so the finally block can recycle it even when
            // transact throws.
            Parcel reply = Parcel.obtain();
            try {
                this.binder.transact(code, parcel, reply, 0);
                // Rethrows an exception the remote side recorded in the reply.
                reply.readException();
            } finally {
                parcel.recycle();
                reply.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Always sends transaction code 1; the code argument is not used.
    protected final void transactOneway(int code, Parcel parcel) {
        try {
            try {
                // No reply parcel is passed for a oneway call.
                this.binder.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions such as RemoteException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
