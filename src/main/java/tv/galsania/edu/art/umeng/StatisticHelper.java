/*
 * Wraps the analytics SDK's MobclickAgent in static helpers, one per tracked app action, so
 * callers pass typed values instead of building event maps. Each helper fills a HashMap under
 * fixed attribute keys and sends it with a fixed event id; the onEventValue variants also attach
 * one integer such as a price, duration or count. onDefaultSet configures the agent,
 * onSessionStart and onSessionEnd bracket a resumed screen, and onPageStart and onPageEnd bracket
 * a page by class name. No state is kept between calls.
 */
package tv.galsania.edu.art.umeng;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import tv.galsania.edu.art.util.Config;

/**
 * Every member is static or a nested enum, so callers use the class directly without creating
 * instances.
 */
public class StatisticHelper {

    /**
     * Where a purchase began; its constant name, such as "FromOrder", becomes the BuyFrom
     * attribute in onPrepareToBuy.
     */
    public enum BuyFrom {
        FromDetail,
        FromOrder,
        FromPlayer,
        FromSubscribe
    }

    /**
     * Payment method; the constant name fills the "Pay Type" attribute of onBuySuccess,
     * onRepaySuccess and onChargeSuccess.
     */
    public enum PayType {
        ByZero,
        ByAlipay,
        ByWeixin,
        ByDeduct,
        ByTopPay,
        ByCard,
        ByDangBei
    }

    public enum CourseFrom {
        FromHome,
        FromRelative,
        FromMyCourse,
        FromHistory,
        FromFavourite
    }

    /**
     * Login input method; its name fills the "Type" attribute of onLogin, onRegister and
     * onSendVerifyCode, so ByWeixin reads the same in all three events.
     */
    public enum LoginRegisterType {
        BySwipe,
        ByKeybord,
        ByWeixin
    }

    /**
     * Debug mode follows Config.isTestUmeng(); turning off the agent's activity duration tracking
     * leaves page timing to onPageStart and onPageEnd.
     */
    public static void onDefaultSet() {
        MobclickAgent.setDebugMode(Config.isTestUmeng());
        MobclickAgent.openActivityDurationTrack(false);
    }

    /**
     * Forwards to the agent's onResume, so it belongs in a screen's resume and pairs with
     * onSessionEnd in its pause.
     */
    public static void onSessionStart(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onSessionEnd(Context context) {
        MobclickAgent.onPause(context);
    }

    /**
     * The page name is the runtime class's full name, a nested class giving "pkg.Outer$Inner";
     * onPageEnd needs an object of the same class so the two names match.
     */
    public static void onPageStart(Object activity) {
        MobclickAgent.onPageStart(activity.getClass().getName());
    }

    public static void onPageEnd(Object activity) {
        MobclickAgent.onPageEnd(activity.getClass().getName());
    }

    /**
     * All attributes are strings, so partPosition is converted: position 3 is sent as "3".
     */
    public static void onStartPlayCourse(Context context,
                                         String courseId,
                                         String courseName,
                                         String partId,
                                         String partName,
                                         int partPosition) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        map.put("Part Id", partId);
        map.put("Part Name", partName);
        map.put("Part Position", String.valueOf(partPosition));
        // onEvent attaches no numeric value, unlike the End events that use onEventValue.
        MobclickAgent.onEvent(context, "StartPlayCourse", map);
    }

    /**
     * Only the course fields go in the map; recordDuration travels as the event's numeric value
     * rather than as an attribute.
     */
    public static void onEndPlayCourse(Context context,
                                       String courseId,
                                       String courseName,
                                       int recordDuration) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        MobclickAgent.onEventValue(context, "EndPlayCourse", map, recordDuration);
    }

    /**
     * Same attribute set as onStartPlayCourse under a separate event id, so course starts and part
     * starts are counted apart.
     */
    public static void onStartPlayCoursePart(Context context,
                                             String courseId,
                                             String courseName,
                                             String partId,
                                             String partName,
                                             int partPosition) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        map.put("Part Id", partId);
        map.put("Part Name", partName);
        map.put("Part Position", String.valueOf(partPosition));
        MobclickAgent.onEvent(context, "StartPlayCoursePart", map);
    }

    /**
     * Carries every part attribute plus partDuration as the numeric value.
     */
    public static void onEndPlayCoursePart(Context context,
                                           String courseId,
                                           String courseName,
                                           String partId,
                                           String partName,
                                           int partPosition,
                                           int partDuration) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        map.put("Part Id", partId);
        map.put("Part Name", partName);
        map.put("Part Position", String.valueOf(partPosition));
        MobclickAgent.onEventValue(context, "EndPlayCoursePart", map, partDuration);
    }

    /**
     * Adding and deleting a favourite are separate events with identical attributes.
     */
    public static void onAddFavouriteCourse(Context context,
                                            String courseId,
                                            String courseName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        MobclickAgent.onEvent(context, "AddFavouriteCourse", map);
    }

    public static void onDelFavouriteCourse(Context context,
                                            String courseId,
                                            String courseName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        MobclickAgent.onEvent(context, "DelFavouriteCourse", map);
    }

    /**
     * Unlike onPrepareToBuy, this carries no price and no source.
     */
    public static void onClickBuy(Context context,
                                  String courseId,
                                  String courseName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        MobclickAgent.onEvent(context, "ClickBuy", map);
    }

    /**
     * An empty map is sent, so the event has no attributes.
     */
    public static void onClickCharge(Context context) {
        HashMap<String, String> map = new HashMap<>();
        MobclickAgent.onEvent(context, "ClickCharge", map);
    }

    public static void onClickCardCharge(Context context) {
        HashMap<String, String> map = new HashMap<>();
        MobclickAgent.onEvent(context, "ClickCardCharge", map);
    }

    /**
     * buyFrom.toString() gives the enum constant name, and a null buyFrom throws
     * NullPointerException before anything is sent; coursePrice is the numeric value.
     */
    public static void onPrepareToBuy(Context context,
                                      String courseId,
                                      String courseName,
                                      BuyFrom buyFrom,
                                      int coursePrice) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        map.put("BuyFrom", buyFrom.toString());
        MobclickAgent.onEventValue(context, "PrepareToBuy", map, coursePrice);
    }

    /**
     * Same shape as onRepaySuccess; only the event id differs.
     */
    public static void onBuySuccess(Context context,
                                    String courseId,
                                    String courseName,
                                    PayType payType,
                                    int coursePrice) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        map.put("Pay Type", payType.toString());
        MobclickAgent.onEventValue(context, "BuySuccess", map, coursePrice);
    }

    public static void onRepaySuccess(Context context,
                                    String courseId,
                                    String courseName,
                                    PayType payType,
                                    int coursePrice) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Course Id", courseId);
        map.put("Course Name", courseName);
        map.put("Pay Type", payType.toString());
        MobclickAgent.onEventValue(context, "RepaySuccess", map, coursePrice);
    }

    /**
     * Passes null instead of a map, so the amount is the only data sent.
     */
    public static void onPrepareToCharge(Context context,
                                         int number) {
        MobclickAgent.onEventValue(context, "PrepareToCharge", null, number);
    }

    /**
     * number is the numeric value; the payment method is the sole attribute.
     */
    public static void onChargeSuccess(Context context,
                                       PayType payType,
                                       int number) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Pay Type", payType.toString());
        MobclickAgent.onEventValue(context, "ChargeSuccess", map, number);
    }

    /**
     * An empty map plus the numeric value, so only the amount is recorded.
     */
    public static void onCardChargeSuccess(Context context,
                                           int number) {
        HashMap<String, String> map = new HashMap<>();
        MobclickAgent.onEventValue(context, "CardChargeSuccess", map, number);
    }

    /**
     * Login, register and send-code events share the single "Type" key.
     */
    public static void onLogin(Context context,
                               LoginRegisterType loginRegisterType) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Type", loginRegisterType.toString());
        MobclickAgent.onEvent(context, "Login", map);
    }

    public static void onRegister(Context context,
                                  LoginRegisterType loginRegisterType) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Type", loginRegisterType.toString());
        MobclickAgent.onEvent(context, "Register", map);
    }

    public static void onSendVerifyCode(Context context,
                                        LoginRegisterType loginRegisterType) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Type", loginRegisterType.toString());
        MobclickAgent.onEvent(context, "SendVerifyCode", map);
    }

    /**
     * Uses the onEvent overload that takes no attributes.
     */
    public static void onLogout(Context context) {
        MobclickAgent.onEvent(context, "Logout");
    }

    /**
     * faceId is sent under "Face Position" as a decimal string.
     */
    public static void onChangeFace(Context context,
                                    int faceId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Face Position", String.valueOf(faceId));
        MobclickAgent.onEvent(context, "ChangeFace", map);
    }

    public static void onChangeNick(Context context) {
        MobclickAgent.onEvent(context, "ChangeNick");
    }

    /**
     * isOn becomes "true" or "false" under the lowercase "status" key, unlike the capitalized keys
     * of the other helpers.
     */
    public static void onChangeBarrageStatus(Context context,
                                             boolean isOn) {
        HashMap<String, String> map = new HashMap<>();
        map.put("status", String.valueOf(isOn));
        MobclickAgent.onEvent(context, "ChangeBarrageStatus", map);
    }

    /**
     * Same encoding as the barrage toggle under its own event id.
     */
    public static void onChangeExerciseStatus(Context context,
                                              boolean isOn) {
        HashMap<String, String> map = new HashMap<>();
        map.put("status", String.valueOf(isOn));
        MobclickAgent.onEvent(context, "ChangeExerciseStatus", map);
    }

    /**
     * isDone becomes "true" or "false" under the "done" key.
     */
    public static void onDoExercisePassive(Context context,
                                           boolean isDone) {
        HashMap<String, String> map = new HashMap<>();
        map.put("done", String.valueOf(isDone));
        MobclickAgent.onEvent(context, "DoExercisePassive", map);
    }

    /**
     * No attributes, like onLogout and onChangeNick.
     */
    public static void onDoExerciseInitiative(Context context) {
        MobclickAgent.onEvent(context, "DoExerciseInitiative");
    }
}
