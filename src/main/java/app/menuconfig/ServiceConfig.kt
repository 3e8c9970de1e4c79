package app.menuconfig

import android.app.Dialog
import android.content.Context

import androidx.fragment.app.DialogFragment

import app.analytics.CommandFactory
import app.dialog.ActionDialog
import app.dialog.ButtonDialog
import app.dialog.ConfirmDialog
import app.menuconfig.ServiceConfig.FunctionState.FUNCTION_ALERT
import app.menuconfig.ServiceConfig.FunctionState.FUNCTION_ENABLED
import app.menuconfig.ServiceConfig.FunctionState.FUNCTION_GONE
import app.net2.ResourceUtils

import com.zalsalix.onedrv.onedrive.R

import org.greenrobot.eventbus.EventBus

import org.json.JSONObject

/**
 * Reads one JSON object at construction and turns each server-supplied switch into a
 * FunctionState, so every property is fixed once the object exists. Range values default to 4.0
 * and 6.0 when their keys are missing, and plain text fields use optString, which yields an empty
 * string for absent keys.
 */
class ServiceConfig(json: JSONObject) {

    /**
     * parse maps a raw value onto exactly one of these three states, and any unrecognised value
     * lands on FUNCTION_GONE.
     */
    enum class FunctionState {
        FUNCTION_ENABLED,
        FUNCTION_GONE,
        FUNCTION_ALERT,
    }

    val noFuncAlert: String = json.optString("nofunc_alert")
    /**
     * optDouble falls back to 4.0 when the key is missing or not numeric, and the result is
     * narrowed to Float.
     */
    val rangeCity: Float = json.optDouble("range_city", 4.0).toFloat()
    val rangeSuburb: Float = json.optDouble("range_suburb", 6.0).toFloat()

    /**
     * A missing "zone" key gives an empty string, which parse turns into FUNCTION_GONE, so absent
     * switches hide their feature by default.
     */
    val zone: FunctionState = json.optString("zone").parse()

    /**
     * 預訂功能開關
     */
    val book: FunctionState = json.optString("book").parse()

    /**
     * The flag properties below all follow the same rule: "yes" gives FUNCTION_ENABLED, "reject"
     * gives FUNCTION_ALERT, and anything else gives FUNCTION_GONE.
     */
    val postBtn: FunctionState = json.optString("postbtn").parse()

    /**
     * 地圖按鈕開關
     */
    val mapBtn: FunctionState = json.optString("mapbtn").parse()

    /**
     * 幼兒按鈕開關
     */
    val babyBtn: FunctionState = json.optString("babybtn").parse()

    /**
     * 司機服務按鈕開關
     */
    val drvSvcBtn: FunctionState = json.optString("drv_svcbtn").parse()

    /**
     * 司機服務按鈕連結
     */
    val drvSvcBtnLink: String = json.optString("drv_svcbtn_link")

    /**
     * 模擬按鈕開關
     */
    val simuBtn: FunctionState = json.optString("simubtn").parse()

    /**
     * The match in parse is exact and case-sensitive, so "Yes" or " yes" also yields
     * FUNCTION_GONE.
     */
    val spotBtn: FunctionState = json.optString("spotbtn").parse()

    val inspectBtn: FunctionState = json.optString("inspectbtn").parse()

    /**
     * 大數據按鈕開關
     */
    val bigDataBtn: FunctionState = json.optString("bigdatabtn").parse()

    val telBtn: FunctionState = json.optString("telbtn").parse()

    val silverBtn: FunctionState = json.optString("silverbtn").parse()

    /**
     * 保險按鈕開關
     */
    val insureBtn: FunctionState = json.optString("insurebtn").parse()

    /**
     * 公告按鈕開關
     */
    val bulletinBtn: FunctionState = json.optString("bulletinbtn").parse()

    /**
     * 固定為開啟，不讀取設定
     */
    val enabledState: FunctionState = FUNCTION_ENABLED

    /**
     * 幫助中心按鈕開關
     */
    val helpBtn: FunctionState = json.optString("helpbtn").parse()

    val videoBtn: FunctionState = json.optString("videobtn").parse()

    val rangeBtn: FunctionState = json.optString("rangebtn").parse()

    val autoJcase: FunctionState = json.optString("auto_jcase").parse()

    val skillBtn: FunctionState = json.optString("skillbtn").parse()

    /**
     * The fallback string is used only when the key is absent; otherwise the server value is taken
     * as is.
     */
    val skillFuncType: String = json.optString("skillFuncType", "178")

    /**
     * 外部使用教學按鈕開關
     */
    val outerGuideBtn: FunctionState = json.optString("outer_guide_btn").parse()

    /**
     * 外部使用教學按鈕連結
     */
    val outerGuideBtnLink: String = json.optString("outer_guide_btn_link")

    val postCard: FunctionState = json.optString("post_card").parse()

    val awardCard: FunctionState = json.optString("award_card").parse()

    /**
     * 銀行帳戶按鈕開關
     */
    val bankAccount: FunctionState = json.optString("bank_account").parse()

    /**
     * 解析按鈕開關
     */
    private fun String.parse(): FunctionState = when (this) {
        "yes" -> FUNCTION_ENABLED
        "reject" -> FUNCTION_ALERT
        else -> FUNCTION_GONE
    }

    /**
     * Both factories offer the same second action, which posts a jump-tab command for "ref_mypkg"
     * with an empty JSONObject on the default EventBus.
     */
    companion object {
        /**
         * 提示對話框，附「看升級內容」按鈕
         */
        fun createNotice(content: String): DialogFragment {
            // Arguments are positional: title, message, first button label and its action, then
            // second button label and its action; the empty lambda lets the first button only
            // close the dialog.
            return ActionDialog(
                "\u63d0\u793a",
                content,
                "\u78ba\u8a8d",
                {} /* 預設只確認 */,
                "\u770b\u5347\u7d1a\u5167\u5bb9",
                { EventBus.getDefault().post(CommandFactory.buildJumpTab("ref_mypkg", JSONObject())) },
            )
        }

        /**
         * 雙按鈕提示對話框：確認與看升級內容
         */
        fun createConfirmDialog(context: Context?, content: String?): Dialog {
            // apply adds the title, message and buttons in order, so the first addButton call
            // becomes the first button shown; the built Dialog is then returned through .dialog.
            return ConfirmDialog(context).apply {
                setTitle("\u63d0\u793a")
                setMessage(content)
                addButton(
                    ConfirmDialog.createTextView(context, "\u78ba\u8a8d", ResourceUtils.getColor(context, R.color.color_2C3E50)),
                    { dialog, _ ->
                        dialog.dismiss()
                    }
                )
                addButton(
                    ButtonDialog.createTextView(context, "\u770b\u5347\u7d1a\u5167\u5bb9", ResourceUtils.getColor(context, R.color.color_2C3E50)),
                    { dialog, _ ->
                        EventBus.getDefault().post(CommandFactory.buildJumpTab("ref_mypkg", JSONObject()))
                        // The command is posted before dismissing, so the jump is sent even though
                        // the dialog closes right after.
                        dialog.dismiss()
                    }
                )
            }.dialog
        }
    }

}
