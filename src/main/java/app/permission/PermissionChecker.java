package app.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import platform.ApiLevel;

/**
 * Wraps a Context for permission, package and instant-app queries; every method asks the context
 * or its PackageManager at call time.
 */
public class PermissionChecker {
	protected final Context context;

	public PermissionChecker(Context context) {
		this.context = context;
	}

	/**
	 * Checks whether the calling process or this process has been granted
	 * the permission.
	 */
	public int checkCallingPermission(String permission) {
		return context.checkCallingOrSelfPermission(permission);
	}

	/**
	 * Checks whether the given package has been granted the permission.
	 */
	public int checkPackagePermission(String permission, String packageName) {
		return context.getPackageManager().
				checkPermission(permission, packageName);
	}

	/***
	 * Retrieves the ApplicationInfo for the given package name.
	 */
	public ApplicationInfo getApplicationInfo2(String packageName, int flags)
			throws PackageManager.NameNotFoundException {

		return context.getPackageManager()
				.getApplicationInfo(packageName, flags);
	}

	/***
	 * Loads the label of the given package.
	 * @throws PackageManager.NameNotFoundException
	 */
	public CharSequence getApplicationLabel2(String packageName)
			throws PackageManager.NameNotFoundException {

		return context.getPackageManager()
				.getApplicationLabel(context.getPackageManager()
						.getApplicationInfo(packageName, 0));
	}

	/***
	 * Retrieves the PackageInfo for the given package name.
	 */
	public PackageInfo getPackageInfo2(String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return context.getPackageManager()
				.getPackageInfo(packageName, flags);
	}

	/**
	 * Tells if the package that calls this method is an instant app.
	 */
	public boolean isCallerInstantApp() {
		// Binder.getCallingUid() equals our own uid outside an incoming IPC call or on a
		// self-call, so the context-based check covers this process.
		if (Process.myUid() == Binder.getCallingUid()) {
			return InstantAppChecker.isInstantApp(context);
		}

		// API levels without this support fall through to false.
		if (ApiLevel.supportsInstantAppCheck()) {
			String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
			// An unknown uid gives no name, and the result is then false.
			if (packageName != null) {
				return context.getPackageManager().isInstantApp(packageName);
			}
		}

		return false;
	}

	/**
	 * Checks whether the given package belongs to the given uid.
	 */
	public final boolean verifyPackageUid(int uid, String packageName) {
		if (ApiLevel.supportsAppOpsPackageCheck()) {
			try {
				AppOpsManager appOps =
						(AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				// An NPE is not caught by the SecurityException handler below, so a missing
				// service propagates instead of reading as a mismatch.
				if (appOps == null) {
					throw new NullPointerException(
							"context.getSystemService(Context.APP_OPS_SERVICE) is null");
				}

				// checkPackage signals a mismatch only by throwing SecurityException.
				appOps.checkPackage(uid, packageName);
				return true;
			} catch (SecurityException e) {
				return false;
			}
		} else {
			// Older levels scan every package sharing the uid. A null name or an unknown uid (null
			// array) yields false.
			String[] packages = context.getPackageManager().getPackagesForUid(uid);
			if (packageName != null && packages != null) {
				for (int i = 0; i < packages.length; i++) {
					if (packageName.equals(packages[i])) {
						return true;
					}
				}
			}

			return false;
		}
	}
}
