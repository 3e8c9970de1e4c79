/*
 * Server-side base binder that registers itself under the given descriptor and sends incoming
 * transactions to onCustomTransact, which subclasses override; by default that returns false.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IInterface 服務端（Stub）的抽象父類別。
 */
public abstract class AidlStub extends Binder implements IInterface
{
	protected AidlStub(final String descriptor)
	{
		attachInterface(this, descriptor);
	}

	@Override
	public final IBinder asBinder()
	{
		return this;
	}

	@Override
	public final boolean onTransact(int id, final Parcel data, final Parcel reply, final int flags)
		throws RemoteException
	{
		// 超出使用者交易碼範圍的指令先交給 Binder 處理，其餘先驗證介面名。
		if(id > 0xffffff)
		{
			// Codes above the user range go to Binder first, and a code Binder does not handle
			// still reaches onCustomTransact.
			if(super.onTransact(id, data, reply, flags))
				return true;
		}
		else
		{
			// If the token does not match the descriptor, enforceInterface throws, so no custom
			// handling runs.
			data.enforceInterface(getInterfaceDescriptor());
		}
		return onCustomTransact(id, data, reply, flags);
	}

	/**
	 * 由繼承類覆寫，處理自訂的交易碼。
	 */
	protected boolean onCustomTransact(final int id, final Parcel data, final Parcel reply, final int flags)
		throws RemoteException
	{
		return false;
	}
}
