package installreferrer;

import binder.BaseProxy;
import binder.BaseStub;
import binder.ParcelCodec;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 表示 IGetInstallReferrerService 合約
 */
public interface InstallReferrerService extends IInterface {
    /**
     * 取得安裝參照資訊
     * @param params 參數包
     * @return 參照資訊參數包
     */
    Bundle getInstallReferrer(Bundle params) throws RemoteException;

    /**
     * Binder 存根
     */
    abstract class Stub extends BaseStub implements InstallReferrerService {
        /**
         * 轉換為介面
         * @param obj 代理物件
         * @return InstallReferrerService 實例
         */
        public static InstallReferrerService asInterface(IBinder obj) {
            // A null binder yields null, not a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // The descriptor has to match the one the remote service registers; a local object is
            // used only if it implements this interface, otherwise calls go through a Proxy.
            IInterface iInterface = obj.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            return (iInterface instanceof InstallReferrerService) ? (InstallReferrerService) iInterface : new Proxy(obj);
        }

        /**
         * 代理類別
         */
        public static class Proxy extends BaseProxy implements InstallReferrerService {
            Proxy(IBinder iBinder) {
                super(iBinder);
            }

            /**
             * 透過遠端服務取得安裝參照資訊
             * @param bundle 參數包
             * @return 參照資訊參數包
             */
            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                // The bundle is written as the single argument, and the reply is read before the
                // reply parcel is recycled.
                Parcel data = obtainRequest(); // 取得 Parcel
                ParcelCodec.writeParcelable(data, bundle); // 寫入參數包
                Parcel transact = transact(data); // 傳輸資料
                Bundle result = (Bundle) ParcelCodec.readParcelable(transact, Bundle.CREATOR); // 讀取結果
                // Recycling comes after the Bundle is read; doing it earlier would read from a
                // released parcel.
                transact.recycle(); 
                return result;
            }
        }
    }
}
