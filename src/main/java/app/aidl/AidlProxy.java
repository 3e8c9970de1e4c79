/*
 * Client-side base for binder interfaces. A subclass gets a parcel from newRequestParcel, which
 * already carries the interface descriptor, writes its arguments into it, and passes it to
 * transactAndRead. That method sends it through the held binder and returns the reply for reading.
 */
package app.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IInterface 代理端（Proxy）的抽象父類別。
 */
public abstract class AidlProxy implements IInterface
{
	private final String descriptor;
	private final IBinder binder;

	protected AidlProxy(final IBinder binder, final String descriptor)
	{
		this.binder = binder;
		this.descriptor = descriptor;
	}

	@Override
	public final IBinder asBinder()
	{
		return binder;
	}

	/**
	 * 送出交易並讀取回應；請求 Parcel 一律回收，回應 Parcel 交由呼叫端回收。
	 */
	protected final Parcel transactAndRead(final int id, final Parcel request) throws RemoteException
	{
		final Parcel response = Parcel.obtain();
		// The request is recycled on every path but the reply only on failure, so on success the
		// caller owns the returned reply and must recycle it.
		try
		{
			// 發送通訊請求。
			binder.transact(id, request, response, 0);
			// 若對端拋出例外，於此重新拋出。
			response.readException();
		}
		catch(final RemoteException | RuntimeException e)
		{
			response.recycle();
			throw e;
		}
		finally
		{
			request.recycle();
		}
		return response;
	}

	/**
	 * 從池中取得 Parcel 並寫入介面描述，作為請求資料。
	 */
	protected final Parcel newRequestParcel()
	{
		Parcel request = Parcel.obtain();
		// 標記此 Parcel 所屬的介面。
		request.writeInterfaceToken(descriptor);
		return request;
	}
}
