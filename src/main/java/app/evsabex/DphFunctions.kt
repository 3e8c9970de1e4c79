/*
 * Builds the function menus, loads a saved menu and opens whichever function the user taps. The
 * companion object supplies the two built-in id lists and a fixed title and icon for each id.
 * loadSavedFunctions reads a JSON list from preferences, turns each "id" string into a MenuItemId
 * with findFunctionId and keeps only entries that pass isFunctionAvailable. openFunction later
 * acts on the chosen id. Both the availability check and the open step read
 * GlobalState.serviceConfig: FUNCTION_GONE hides an entry, while FUNCTION_ALERT keeps it visible
 * and shows the config's noFuncAlert dialog instead of opening it.
 */
package app.evsabex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.annotation.DrawableRes

import app.analytics.CommandFactory
import app.biddata.BidDataFragment
import app.blacklist.BlackListFragment
import app.event.EventMessage
import app.feature.FeatureFlag
import app.feature.FeatureFlagChecker
import app.hsr.HsrFragment
import app.menuconfig.ServiceConfig
import app.menuconfig.ServiceConfig.FunctionState.FUNCTION_GONE
import app.net2.PrefsHelper
import app.profile.DispatchSettingsFragment
import app.qrscan.MvpnStatusFragment
import app.res.VideoListFragment
import app.revenue.RevenueFragment
import app.settings.SettingsFragment
import app.shift.ui.ZoneMapFragment
import app.state.GlobalState
import app.dialog.MessageDialogs
import app.ui.policy.PolicyFragment
import app.zone.ui.SpotListFragment
import org.greenrobot.eventbus.EventBus
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.R
import java.net.URISyntaxException
import java.util.ArrayList
import java.util.NoSuchElementException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import reserve.WebPageFragment
import wallet.WalletFragment

/**
 * Has no instance members; every entry point lives in the companion object and is called
 * statically.
 */
abstract class DphFunctions {

	companion object {

		/**
		 * Builds a new list on each call, so callers may change it freely; the insertion order is
		 * the default display order.
		 */
		fun getDefaultFunctionIds(): ArrayList<MenuItemId> {
			val defaultList = ArrayList<MenuItemId>()
			defaultList.add(MenuItemId.ID_AIR_ZONE)
			defaultList.add(MenuItemId.ID_SPOT_ZONE)
			defaultList.add(MenuItemId.ID_HSR_ZONE)
			defaultList.add(MenuItemId.ID_REVENUE)
			defaultList.add(MenuItemId.ID_WALLET)
			defaultList.add(MenuItemId.ID_176_CHAT)
			defaultList.add(MenuItemId.ID_MIDDLE_FEE) // 介紹獎金
			defaultList.add(MenuItemId.ID_MY_PROJECT) // 我的方案
			defaultList.add(MenuItemId.ID_PROMOTE_FEE)
			defaultList.add(MenuItemId.ID_TUTORIAL)
			defaultList.add(MenuItemId.ID_NOTIFICATION)
			defaultList.add(MenuItemId.ID_SKILL)
			return defaultList
		}

		/**
		 * Lists the tool functions, which are kept apart from the default set; like the default
		 * list, it is rebuilt on each call.
		 */
		fun getToolFunctionIds(): ArrayList<MenuItemId> {
			val toolList = ArrayList<MenuItemId>()
			toolList.add(MenuItemId.ID_SIMULATOR)
			toolList.add(MenuItemId.ID_INSPECTION)
			toolList.add(MenuItemId.ID_BID_DATA)
			toolList.add(MenuItemId.ID_BLACK_LIST)
			toolList.add(MenuItemId.ID_USE_SILVER)
			toolList.add(MenuItemId.ID_QUERY_SILVER)
			toolList.add(MenuItemId.ID_QUERY_PHONE)
			toolList.add(MenuItemId.ID_INSURANCE)
			return toolList
		}

		/**
		 * Gives the built-in title and drawable for an id, with an empty string as the last
		 * argument. ID_POLICY_PROMOTION and ID_UNDEFINED fall through to else and return null, so
		 * callers must handle a missing item. The drawables repeat those in getIconRes and must be
		 * kept in step with them.
		 */
		fun getFunctionItem(dphFunctionsId: MenuItemId): DphFunctionItem? {
			return when (dphFunctionsId) {
				MenuItemId.ID_AIR_ZONE -> DphFunctionItem(
					MenuItemId.ID_AIR_ZONE,
					"空排點查詢",
					R.drawable.icon_dph_dph_airport,
					""
				)
				MenuItemId.ID_SPOT_ZONE -> DphFunctionItem(
					MenuItemId.ID_SPOT_ZONE,
					"實體班點",
					R.drawable.icon_dph_unmanned_agents,
					""
				)
				MenuItemId.ID_MIDDLE_FEE -> DphFunctionItem(
					MenuItemId.ID_MIDDLE_FEE,
					"介紹獎金",
					R.drawable.icon_dph_middle,
					""
				)
				MenuItemId.ID_MY_PROJECT -> DphFunctionItem(
					MenuItemId.ID_MY_PROJECT,
					"我的方案",
					R.drawable.icon_dph_my_project,
					""
				)
				MenuItemId.ID_HSR_ZONE -> DphFunctionItem(
					MenuItemId.ID_HSR_ZONE,
					"高鐵排班",
					R.drawable.icon_dph_hsr,
					""
				)
				MenuItemId.ID_REVENUE -> DphFunctionItem(
					MenuItemId.ID_REVENUE,
					"營收",
					R.drawable.icon_dph_take_home_pay,
					""
				)
				MenuItemId.ID_WALLET -> DphFunctionItem(
					MenuItemId.ID_WALLET,
					"司機錢包",
					R.drawable.icon_dph_wallet,
					""
				)
				MenuItemId.ID_PROMOTE_FEE -> DphFunctionItem(
					MenuItemId.ID_PROMOTE_FEE,
					"增收入影片",
					R.drawable.icon_dph_boost_income_video,
					""
				)
				MenuItemId.ID_TUTORIAL -> DphFunctionItem(
					MenuItemId.ID_TUTORIAL,
					"增收入手冊",
					R.drawable.icon_dph_boost_income_manual,
					""
				)
				MenuItemId.ID_NOTIFICATION -> DphFunctionItem(
					MenuItemId.ID_NOTIFICATION,
					"背景通知設定",
					R.drawable.icon_dph_notification_setting,
					""
				)
				MenuItemId.ID_SKILL -> DphFunctionItem(
					MenuItemId.ID_SKILL,
					"接派專長",
					R.drawable.icon_dph_take_order_specialty,
					""
				)
				MenuItemId.ID_176_CHAT -> DphFunctionItem(
					MenuItemId.ID_176_CHAT,
					"176一起聊",
					R.drawable.icon_chat176_button,
					""
				)
				MenuItemId.ID_SIMULATOR -> DphFunctionItem(
					MenuItemId.ID_SIMULATOR,
					"模擬器",
					R.drawable.icon_dph_lenovo_emulator,
					""
				)
				MenuItemId.ID_INSPECTION -> DphFunctionItem(
					MenuItemId.ID_INSPECTION,
					"驗車配對",
					R.drawable.icon_dph_lenovo_check_env,
					""
				)
				MenuItemId.ID_BID_DATA -> DphFunctionItem(
					MenuItemId.ID_BID_DATA,
					"大數據",
					R.drawable.icon_dph_lenovo_bigdata,
					""
				)
				MenuItemId.ID_BLACK_LIST -> DphFunctionItem(
					MenuItemId.ID_BLACK_LIST,
					"設黑名單",
					R.drawable.icon_dph_black_name_list,
					""
				)
				MenuItemId.ID_USE_SILVER -> DphFunctionItem(
					MenuItemId.ID_USE_SILVER,
					"用銀牌",
					R.drawable.icon_dph_reset_silver_card,
					""
				)
				MenuItemId.ID_QUERY_SILVER -> DphFunctionItem(
					MenuItemId.ID_QUERY_SILVER,
					"查銀牌",
					R.drawable.icon_dph_lenovo_returncard,
					""
				)
				MenuItemId.ID_QUERY_PHONE -> DphFunctionItem(
					MenuItemId.ID_QUERY_PHONE,
					"查電話",
					R.drawable.icon_dph_lenovo_returnmobile,
					""
				)
				MenuItemId.ID_INSURANCE -> DphFunctionItem(
					MenuItemId.ID_INSURANCE,
					"保險單",
					R.drawable.icon_dph_lenovo_insurance,
					""
				)
				MenuItemId.ID_DRIVER_LINE -> DphFunctionItem(
					MenuItemId.ID_DRIVER_LINE,
					"司機服務群",
					R.drawable.icon_dph_driversvc,
					""
				)
				MenuItemId.ID_BANK_ACCOUNT -> DphFunctionItem(
					MenuItemId.ID_BANK_ACCOUNT,
					"收款帳號",
					R.drawable.icon_dph_receipt,
					""
				)
				MenuItemId.ID_OUTER_GUIDE -> DphFunctionItem(
					MenuItemId.ID_OUTER_GUIDE,
					"新手指南",
					R.drawable.icon_dph_lenovo_guide,
					""
				)
				else -> null
			}
		}

		/**
		 * Decides whether an id may appear in a menu. Most config-gated ids need a non-null
		 * serviceConfig whose flag is anything but FUNCTION_GONE, so a null config hides them all.
		 * FUNCTION_ALERT counts as available here. HSR depends on the stored service ids, WALLET
		 * on a feature flag, BLACK_LIST on pageIndex being exactly 1, and several ids are always
		 * shown. The when has no else, so a new MenuItemId value will not compile until a case is
		 * added.
		 */
		fun isFunctionAvailable(dphFunctionsId: MenuItemId, context: Context?): Boolean {
			val config = GlobalState.serviceConfig
			return when (dphFunctionsId) {
				MenuItemId.ID_AIR_ZONE -> {
					config != null && config!!.zone != FUNCTION_GONE
				}
				MenuItemId.ID_SPOT_ZONE -> {
					config != null && config!!.spotBtn != FUNCTION_GONE
				}
				MenuItemId.ID_HSR_ZONE -> {
					// A null context hides HSR because the service list is read from preferences.
					context != null && hasHsrService(context)
				}
				MenuItemId.ID_REVENUE -> {
					true
				}
				MenuItemId.ID_MIDDLE_FEE -> {
					true
				}
				MenuItemId.ID_MY_PROJECT -> {
					true
				}
				MenuItemId.ID_WALLET -> {
					FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_FUNCTION_WALLET)
				}
				MenuItemId.ID_PROMOTE_FEE -> {
					config != null && config!!.videoBtn != FUNCTION_GONE
				}
				MenuItemId.ID_TUTORIAL -> {
					true
				}
				MenuItemId.ID_NOTIFICATION -> {
					true
				}
				MenuItemId.ID_SKILL -> {
					true
				}
				MenuItemId.ID_176_CHAT -> {
					true
				}
				MenuItemId.ID_POLICY_PROMOTION -> {
					true
				}
				MenuItemId.ID_SIMULATOR -> {
					config != null && config!!.simuBtn != FUNCTION_GONE
				}
				MenuItemId.ID_INSPECTION -> {
					config != null && config!!.inspectBtn != FUNCTION_GONE
				}
				MenuItemId.ID_BID_DATA -> {
					config != null && config!!.bigDataBtn != FUNCTION_GONE
				}
				MenuItemId.ID_BLACK_LIST -> {
					// Does not read the config at all; only the current page index matters, so the
					// result can change as the user moves between pages.
					GlobalState.pageIndex == 1
				}
				MenuItemId.ID_USE_SILVER -> {
					config != null && config!!.silverBtn != FUNCTION_GONE
				}
				MenuItemId.ID_QUERY_SILVER -> {
					config != null && config!!.silverBtn != FUNCTION_GONE
				}
				MenuItemId.ID_QUERY_PHONE -> {
					config != null && config!!.telBtn != FUNCTION_GONE
				}
				MenuItemId.ID_INSURANCE -> {
					config != null && config!!.insureBtn != FUNCTION_GONE
				}
				MenuItemId.ID_DRIVER_LINE -> {
					// Also needs a non-empty link, because openFunction launches this link
					// directly.
					config != null && config!!.drvSvcBtn != FUNCTION_GONE && config!!.drvSvcBtnLink.length > 0
				}
				MenuItemId.ID_BANK_ACCOUNT -> {
					config != null && config!!.bankAccount != FUNCTION_GONE
				}
				MenuItemId.ID_OUTER_GUIDE -> {
					config != null && config!!.outerGuideBtn != FUNCTION_GONE
				}
				MenuItemId.ID_UNDEFINED -> {
					// Any id that findFunctionId cannot resolve becomes ID_UNDEFINED, and this
					// false drops it from loaded menus.
					false
				}
			}
		}


		/**
		 * Callers must handle three failure paths: a null context gives IllegalArgumentException,
		 * a missing or empty saved list gives NoSuchElementException, and malformed JSON or an
		 * entry without "id", "title" or "icon" gives JSONException from the getters.
		 */
		@Throws(JSONException::class)
		fun loadSavedFunctions(context: Context?, listName: MenuKey): ArrayList<DphFunctionItem> {

			if (context == null) {
				throw IllegalArgumentException("Context is null.")
			}

			// The presence check runs before the read, so a missing key throws instead of quietly
			// producing the "[]" default.
			if (!PrefsHelper.hasPref(context, PrefsHelper.apiPrefs, listName.label)) {
				throw NoSuchElementException("Shared Preference not contain data.")
			}

			val listString = PrefsHelper.readString(context, PrefsHelper.apiPrefs, listName.label, "[]")
			val array = JSONArray(listString)
			// An empty stored array is treated as no data, so callers can fall back to a default
			// list in both cases.
			if (array.length() == 0) {
				throw NoSuchElementException("Data Length is 0.")
			}

			val result = ArrayList<DphFunctionItem>()
			for (i in 0 until array.length()) {
				val item: JSONObject = array.getJSONObject(i)
				// Every entry must carry all three string keys; getString throws on any missing
				// one and the whole load fails.
				val dphFunctionsId = item.getString("id")
				val title = item.getString("title")
				val icon = item.getString("icon")

				// 彈窗開啟時隱藏 176
				if (GlobalState.isPopupOpen() && dphFunctionsId.equals("chat176")) {
					continue
				}

				// Example: a saved entry whose id matches no label becomes ID_UNDEFINED, fails the
				// availability check and is skipped without an error.
				val functionId: MenuItemId = findFunctionId(dphFunctionsId)
				if (isFunctionAvailable(functionId, context)) {
					// The icon drawable comes from the id, not from the saved data.
					// ID_POLICY_PROMOTION passes the availability check but gets drawable 0 here.
					val iconRes = getIconRes(functionId)

					// Keeps the saved title and icon string, so a stored menu can rename an entry
					// while getFunctionItem's built-in title goes unused.
					val item = DphFunctionItem(
						functionId,
						title,
						iconRes,
						icon
					)
					// Saved order is preserved, and a duplicate id in the stored array yields a
					// duplicate item.
					result.add(item)
				}
			}
			return result
		}

		/**
		 * Runs the action for a tapped id. Gated ids show the noFuncAlert dialog when their config
		 * flag is FUNCTION_ALERT; otherwise they open a fragment, start an activity, post an
		 * EventBus command or call the activity's task manager. The branches treat a null config
		 * differently: some return early, ID_SKILL opens its page anyway, and others dereference
		 * config with !!.
		 */
		fun openFunction(dphFunctionsId: MenuItemId, activity: MainActivity) {
			val config = GlobalState.serviceConfig
			val taskManager = activity.taskManagerInstance
			when (dphFunctionsId) {
				MenuItemId.ID_AIR_ZONE -> {
					if (config!!.zone == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						activity.showFragment(ZoneMapFragment())
					}
				}
				MenuItemId.ID_SPOT_ZONE -> {
					if (config != null && config.spotBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						activity.showFragment(SpotListFragment())
					}
				}
				MenuItemId.ID_HSR_ZONE -> {
					// The refresh period comes from the HSR preferences and defaults to 10 when it
					// was never stored; the fragment receives it together with the fixed service
					// id "HSR".
					val fetchPeriod = PrefsHelper.readInt(activity, PrefsHelper.hsrDataPrefs, "fetchPeriod", 10)

					val frag = HsrFragment()
					val args = Bundle()
					args.putString("svcId", "HSR")
					args.putInt("fetchPeriod", fetchPeriod)
					frag.setArguments(args)
					activity.showFragment(frag)
				}
				MenuItemId.ID_REVENUE -> {
					// 營收查詢
					activity.showFragment(RevenueFragment())
				}
				MenuItemId.ID_MIDDLE_FEE -> {
					//介紹獎金
					val untrustUri: Uri =
						Uri.parse("https://wallet.fleet.example/drvwalletinvited/portal")
					// appendQueryParameter encodes each value, so driver fields that contain
					// spaces or symbols still form a valid query string.
					val builder: Uri.Builder = untrustUri.buildUpon()
					builder.appendQueryParameter("mid", GlobalState.driverMid)
					builder.appendQueryParameter("pin12", GlobalState.nickname)
					builder.appendQueryParameter("drvSet", GlobalState.billingCode)
					builder.appendQueryParameter("version", "20250217")

					// The "url" and "method" arguments are read by WebPageFragment; "GET" loads
					// the built URL as a normal page.
					val args = Bundle()
					args.putString("url", builder.toString())
					args.putString("method", "GET")

					val fragment = WebPageFragment()
					fragment.setArguments(args)
					activity.showFragment(fragment)
				}
				MenuItemId.ID_MY_PROJECT -> {
					//我的方案
					val untrustUri: Uri =
						Uri.parse("https://wallet.fleet.example/DrvWalletInvited/MyPakPortal")
					// Uses the same identity parameters as the invite page, plus the internal car
					// number instead of the version parameter.
					val builder: Uri.Builder = untrustUri.buildUpon()
					builder.appendQueryParameter("mid", GlobalState.driverMid)
					builder.appendQueryParameter("pin12", GlobalState.nickname)
					builder.appendQueryParameter("drvSet", GlobalState.billingCode)
					builder.appendQueryParameter("InternalCarno", GlobalState.carNo)
					val args = Bundle()
					args.putString("url", builder.toString())
					args.putString("method", "GET")

					val fragment = WebPageFragment()
					fragment.setArguments(args)
					activity.showFragment(fragment)
				}
				MenuItemId.ID_WALLET -> {
					activity.showFragment(WalletFragment())
				}
				MenuItemId.ID_PROMOTE_FEE -> {
					// With no config the tap does nothing, unlike ID_SKILL below, which still
					// opens its page.
					if (config == null) return
					if (config!!.videoBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						activity.showFragment(VideoListFragment())
					}
				}
				MenuItemId.ID_TUTORIAL -> {
					// Asks the settings tab to switch to its manual sub-tab. The JSONException
					// catch only satisfies put's declared exception for a constant key.
					val data = JSONObject()
					try {
						data.put("tab", "手冊")
					} catch (e: JSONException) {
					}
					// Switching happens through the EventBus event, so whichever component handles
					// the "setting" jump command must be registered to receive it.
					EventBus.getDefault().post(CommandFactory.buildJumpTab("setting", data))
				}
				MenuItemId.ID_NOTIFICATION -> {

						// The flag is stored only when the dialog's button is pressed, so closing
						// the dialog another way shows it again on the next tap.
						var firstNotice: Boolean = PrefsHelper.readBoolean(
							activity,
							PrefsHelper.dphVarsPrefs,
							"firstIncomeBgNotification",
							false
						)
						if (!firstNotice) {
							MessageDialogs.showMessageWithButton(
								activity,
								"提示",
								"手機App 處於背景，如沒開通知權限，就看不到派單。尤其常駐通知權限(每個品牌名稱可能不一樣)，記得要開啟通知。\n" +
										"如果沒打開，會導致通知不會彈出顯示，建議通知內的選項都開啟，避免訊息沒看到。\n" +
										"如果是班出，沒看到或沒按鍵前往，就會被除班，還會被停排班。請特別注意。\n",
								"前往設定"
							) {
								PrefsHelper.writeBoolean(activity, PrefsHelper.dphVarsPrefs, "firstIncomeBgNotification", true);
								val intent = Intent()
								// Sends both the "app_package"/"app_uid" extras and
								// Settings.EXTRA_APP_PACKAGE, so settings screens that read either
								// form open on this app's notification page.
								intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								intent.putExtra("app_package", activity.getPackageName())
								intent.putExtra("app_uid", activity.getApplicationInfo().uid)
								intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
								activity.startActivity(intent)
							}.show()
						} else {
							// Once the warning has been accepted, later taps go straight to the
							// notification settings with the same intent.
							val intent = Intent()
							intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							intent.putExtra("app_package", activity.getPackageName())
							intent.putExtra("app_uid", activity.getApplicationInfo().uid)
							intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
							activity.startActivity(intent)
						}

				}
				MenuItemId.ID_SKILL -> {
					// A missing config skips the gate and opens the skill page directly.
					if (config == null) { openSkillPage(activity); return }
					if (config!!.skillBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						openSkillPage(activity)
					}
				}
				MenuItemId.ID_176_CHAT -> {
					try {
						// Intent.URI_INTENT_SCHEME parses the string as an intent URI; a parse
						// failure is swallowed, so the tap has no visible effect.
						activity.startActivity(Intent.parseUri("https://short.fleet.example/link/176chat", Intent.URI_INTENT_SCHEME))
					} catch (e: URISyntaxException) {
					}
				}
				MenuItemId.ID_POLICY_PROMOTION -> {
					val args = Bundle()
					// The mid value is appended without encoding, unlike the Uri.Builder paths
					// above.
					args.putString("url", "https://p123.fleet.example?mid=" + GlobalState.driverMid)
					args.putString("method", "GET")

					val fragment2 = WebPageFragment()
					fragment2.setArguments(args)
					activity.showFragment(fragment2)
				}
				MenuItemId.ID_SIMULATOR -> {
					if (config!!.simuBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						val emuArgs = Bundle()
						emuArgs.putString("url", "https://wallet.fleet.example/driver/emulator")
						// Method "API" with postData "DEFAULT" tells WebPageFragment to send a
						// request instead of a plain GET.
						emuArgs.putString("method", "API")
						emuArgs.putString("postData", "DEFAULT")

						val emuFragment = WebPageFragment()
						emuFragment.setArguments(emuArgs)
						activity.showFragment(emuFragment)
					}
				}
				MenuItemId.ID_INSPECTION -> {
					if (config!!.inspectBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						activity.showFragment(MvpnStatusFragment())
					}
				}
				MenuItemId.ID_BID_DATA -> {
					if (config!!.bigDataBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						activity.showFragment(BidDataFragment())
					}
				}
				MenuItemId.ID_BLACK_LIST -> {
					activity.showFragment(BlackListFragment())
				}
				MenuItemId.ID_USE_SILVER -> {
					if (config!!.silverBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						// The button press is followed by notifyRideEnd and activity.onReset, the
						// same three-step order the phone query uses.
						taskManager.pressCheckCardButton()
						taskManager.notifyRideEnd()
						activity.onReset()
					}
				}
				MenuItemId.ID_QUERY_SILVER -> {
					if (config!!.silverBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						// Despite the id, this branch toggles the shift: status 0 calls sign-on
						// and any other value calls sign-off, then ends the ride and resets like
						// the other task-manager actions.
						if (GlobalState.shiftStatus == 0) {
							taskManager!!.onSignOnPressed()
						} else {
							taskManager!!.onSignOffPressed()
						}
						taskManager.notifyRideEnd()
						activity.onReset()
					}
				}
				MenuItemId.ID_QUERY_PHONE -> {
					if (config!!.telBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						taskManager.pressAskPhoneButton()
						taskManager.notifyRideEnd()
						activity.onReset()
					}
				}
				MenuItemId.ID_INSURANCE -> {
					if (config!!.insureBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						activity.showFragment(PolicyFragment())
					}
				}
				MenuItemId.ID_DRIVER_LINE -> {
					// The link is read before the alert check, so a null link returns early even
					// when the flag would show the alert.
					val drvSvcBtnLink = config!!.drvSvcBtnLink
					if (drvSvcBtnLink == null) return
					if (config!!.drvSvcBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						try {
							// The configured link is parsed as an intent URI, which allows plain
							// web links as well as intent: links; a parse failure is only printed.
							activity.startActivity(Intent.parseUri(drvSvcBtnLink, Intent.URI_INTENT_SCHEME))
						} catch (e: URISyntaxException) {
							e.printStackTrace()
						}
					}
				}
				MenuItemId.ID_BANK_ACCOUNT -> {
					//帳號功能
					if (config!!.bankAccount == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						try {
							// Same jump-tab mechanism as the tutorial, pointing at the account
							// sub-tab of settings.
							val dataSetting = JSONObject()
							dataSetting.put("tab", "帳號")
							val event: EventMessage = CommandFactory.buildJumpTab("setting", dataSetting)
							EventBus.getDefault().post(event)
						} catch (ex: JSONException) {
						}
					}
				}
				MenuItemId.ID_OUTER_GUIDE -> {
					if (config!!.outerGuideBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
						ServiceConfig.createConfirmDialog(activity, config.noFuncAlert).show()
					} else {
						val fragment = WebPageFragment()
						// Parsing and building back without adding parameters passes the
						// configured link through as given.
						val urlUri: Uri = Uri.parse(config!!.outerGuideBtnLink)
						val urlBuilder: Uri.Builder = urlUri.buildUpon()
						val args = Bundle()
						args.putString("url", urlBuilder.toString())
						args.putString("method", "GET")
						fragment.setArguments(args)
						activity.showFragment(fragment)
					}
				}
				// Unresolved ids do nothing, matching their false availability.
				MenuItemId.ID_UNDEFINED -> {
				}
			}
		}

		/**
		 * Maps a saved id string to an enum value by comparing it with each label in turn; the
		 * first match wins, and anything unmatched, including an empty string, gives ID_UNDEFINED.
		 * A new id needs a branch here as well as in isFunctionAvailable, getIconRes and
		 * openFunction, or saved entries using it are dropped.
		 */
		private fun findFunctionId(id: String): MenuItemId {
			return if (id == MenuItemId.ID_AIR_ZONE.label) {
				MenuItemId.ID_AIR_ZONE
			} else if (id == MenuItemId.ID_SPOT_ZONE.label) {
				MenuItemId.ID_SPOT_ZONE
			} else if (id == MenuItemId.ID_HSR_ZONE.label) {
				MenuItemId.ID_HSR_ZONE
			} else if (id == MenuItemId.ID_REVENUE.label) {
				MenuItemId.ID_REVENUE
			} else if (id == MenuItemId.ID_MY_PROJECT.label) {
				MenuItemId.ID_MY_PROJECT
			} else if (id == MenuItemId.ID_MIDDLE_FEE.label) {
				MenuItemId.ID_MIDDLE_FEE
			} else if (id == MenuItemId.ID_WALLET.label) {
				MenuItemId.ID_WALLET
			} else if (id == MenuItemId.ID_PROMOTE_FEE.label) {
				MenuItemId.ID_PROMOTE_FEE
			} else if (id == MenuItemId.ID_TUTORIAL.label) {
				MenuItemId.ID_TUTORIAL
			} else if (id == MenuItemId.ID_NOTIFICATION.label) {
				MenuItemId.ID_NOTIFICATION
			} else if (id == MenuItemId.ID_SKILL.label) {
				MenuItemId.ID_SKILL
			} else if (id == MenuItemId.ID_176_CHAT.label) {
				MenuItemId.ID_176_CHAT
			} else if (id == MenuItemId.ID_POLICY_PROMOTION.label) {
				MenuItemId.ID_POLICY_PROMOTION
			} else if (id == MenuItemId.ID_SIMULATOR.label) {
				MenuItemId.ID_SIMULATOR
			} else if (id == MenuItemId.ID_INSPECTION.label) {
				MenuItemId.ID_INSPECTION
			} else if (id == MenuItemId.ID_BID_DATA.label) {
				MenuItemId.ID_BID_DATA
			} else if (id == MenuItemId.ID_BLACK_LIST.label) {
				MenuItemId.ID_BLACK_LIST
			} else if (id == MenuItemId.ID_USE_SILVER.label) {
				MenuItemId.ID_USE_SILVER
			} else if (id == MenuItemId.ID_QUERY_SILVER.label) {
				MenuItemId.ID_QUERY_SILVER
			} else if (id == MenuItemId.ID_QUERY_PHONE.label) {
				MenuItemId.ID_QUERY_PHONE
			} else if (id == MenuItemId.ID_INSURANCE.label) {
				MenuItemId.ID_INSURANCE
			} else if (id == MenuItemId.ID_DRIVER_LINE.label) {
				MenuItemId.ID_DRIVER_LINE
			} else if (id == MenuItemId.ID_BANK_ACCOUNT.label) {
				MenuItemId.ID_BANK_ACCOUNT
			} else if (id == MenuItemId.ID_OUTER_GUIDE.label) {
				MenuItemId.ID_OUTER_GUIDE
			} else {
				MenuItemId.ID_UNDEFINED
			}
		}

		/**
		 * Returns the drawable for an id, with 0 for the two ids that have no built-in icon;
		 * callers should treat 0 as no icon.
		 */
		@DrawableRes
		private fun getIconRes(functionId: MenuItemId): Int {
			return when (functionId) {
				MenuItemId.ID_AIR_ZONE -> R.drawable.icon_dph_dph_airport
				MenuItemId.ID_SPOT_ZONE -> R.drawable.icon_dph_unmanned_agents
				MenuItemId.ID_HSR_ZONE -> R.drawable.icon_dph_hsr
				MenuItemId.ID_MIDDLE_FEE -> R.drawable.icon_dph_middle
				MenuItemId.ID_MY_PROJECT -> R.drawable.icon_dph_my_project
				MenuItemId.ID_REVENUE -> R.drawable.icon_dph_take_home_pay
				MenuItemId.ID_WALLET -> R.drawable.icon_dph_wallet
				MenuItemId.ID_PROMOTE_FEE -> R.drawable.icon_dph_boost_income_video
				MenuItemId.ID_TUTORIAL -> R.drawable.icon_dph_boost_income_manual
				MenuItemId.ID_NOTIFICATION -> R.drawable.icon_dph_notification_setting
				MenuItemId.ID_SKILL -> R.drawable.icon_dph_take_order_specialty
				MenuItemId.ID_176_CHAT -> R.drawable.icon_chat176_button
				MenuItemId.ID_SIMULATOR -> R.drawable.icon_dph_lenovo_emulator
				MenuItemId.ID_INSPECTION -> R.drawable.icon_dph_lenovo_check_env
				MenuItemId.ID_BID_DATA -> R.drawable.icon_dph_lenovo_bigdata
				MenuItemId.ID_BLACK_LIST -> R.drawable.icon_dph_black_name_list
				MenuItemId.ID_USE_SILVER -> R.drawable.icon_dph_reset_silver_card
				MenuItemId.ID_QUERY_SILVER -> R.drawable.icon_dph_lenovo_returncard
				MenuItemId.ID_QUERY_PHONE -> R.drawable.icon_dph_lenovo_returnmobile
				MenuItemId.ID_INSURANCE -> R.drawable.icon_dph_lenovo_insurance
				MenuItemId.ID_DRIVER_LINE -> R.drawable.icon_dph_driversvc
				MenuItemId.ID_BANK_ACCOUNT -> R.drawable.icon_dph_receipt
				MenuItemId.ID_OUTER_GUIDE -> R.drawable.icon_dph_lenovo_guide
				MenuItemId.ID_POLICY_PROMOTION,
				MenuItemId.ID_UNDEFINED -> {
					0
				}
			}
		}

		/**
		 * Reports whether the stored service id list contains exactly "HSR". A missing preference
		 * reads as "[]" and gives false, and so does malformed JSON, because the JSONException is
		 * caught.
		 */
		private fun hasHsrService(context: Context?): Boolean {
			try {
				val data: String =
					PrefsHelper.readString(context, PrefsHelper.hsrDataPrefs, "svcIds", "[]")
				val jarray = JSONArray(data)
				for (i in 0 until jarray.length()) {
					// optString returns "" for a null or missing element, so one bad element does
					// not end the scan.
					val svcId = jarray.optString(i, "")
					if (svcId == "HSR") {
						return true
					}
				}
			} catch (e: JSONException) {
				// none hsr service
			}
			return false
		}

		/**
		 * The feature flag chooses between the two settings fragments; both ID_SKILL paths in
		 * openFunction go through this helper.
		 */
		private fun openSkillPage(activity: MainActivity) {
			if (FeatureFlagChecker.isEnabled(FeatureFlag.USE_DPH_FUNCTION_123_SKILL)) {
				activity.showFragment(DispatchSettingsFragment())
			} else {
				activity.showFragment(SettingsFragment())
			}
		}
	}
}
