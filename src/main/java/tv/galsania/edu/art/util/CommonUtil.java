/*
 * Builds the request URLs the client sends to its backend. Each getter appends its own query
 * parameters to a fixed endpoint string, and most then append the shared suffix from getSession,
 * which carries the session id, device MAC, app version, channel and a client-type marker. Every
 * endpoint string is the chosen base URL followed by ?urlparam=<route>, so anything appended
 * starts with &. The base is picked once, during class initialization, from Config.IsTestEnv(),
 * and the final endpoint strings are fixed from then on. The code here only assembles strings; it
 * sends and parses nothing.
 */
package tv.galsania.edu.art.util;

import android.net.Uri;

/**
 * Holds only static members, so it is used without an instance.
 */
public class CommonUtil {
    /**
     * Production base, which the JVM system property edu.base.url can override; the literal
     * default applies when the property is unset.
     */
    private static final String mUrl = System.getProperty("edu.base.url", "http://edu.example/");
    private static final String mUrlTest = "http://test.example/";
    /**
     * Evaluated during class initialization, so Config.init must already have run when CommonUtil
     * is first touched. Otherwise IsTestEnv() still returns its default false, and the production
     * base stays in use for the life of the process. The == true comparison unboxes the Boolean it
     * returns.
     */
    private static final String mFinalUrl = Config.IsTestEnv() == true ? mUrlTest :mUrl;
    /**
     * This and every endpoint below is the base plus a route in the urlparam value; getters only
     * ever append further &key=value pairs to these strings.
     */
    private static final String mUrlHome = mFinalUrl+"?urlparam=user/android20150117/gate20150403";
    private static final String mUrlType= mFinalUrl + "?urlparam=user/tv/typelist";
    private static final String mUrlWorkList = mFinalUrl + "?urlparam=user/tv/workslist";
    private static final String mUrlCourseDetail = mFinalUrl + "?urlparam=user/tv20150117/coursedetail20150212";
    private static final String mUrlWorkDetail = mFinalUrl + "?urlparam=user/tv/worksdetail";
    /**
     * Not final, but no method in this class reassigns it, so it behaves like its final
     * neighbours.
     */
    private static String mUrlMasterList = mFinalUrl + "?urlparam=user/tv/masterlist";
    private static final String mUrlMasterDetail = mFinalUrl + "?urlparam=user/tv/teacherdetail";
    private static final String mUrlForecast = mFinalUrl + "?urlparam=user/tv/forecast";
    private static final String mUrlVideoPlay = mFinalUrl + "?urlparam=user/tv/video";
    private static final String mUrlAddPlayTime = mFinalUrl + "?urlparam=user/tv/updatewatchtime";
    private static final String mUrlAddPlayHit = mFinalUrl + "?urlparam=user/tv/addwatcher";
    private static final String mUrlInit = mFinalUrl + "?urlparam=user/login/initappkey";
    private static final String mUrlLogin = mFinalUrl + "?urlparam=user/login/android";
    private static final String mUrlLoginWeixin = mFinalUrl + "?urlparam=user/login/weixin";
    private static final String mUrlLoginTop = mFinalUrl + "?urlparam=act/yunguan/adduser";
    private static final String mUrlLoginWeixinAddFollow = mFinalUrl + "?urlparam=user/login/addtoweixin";
    private static final String mUrlLoginCheck = mFinalUrl + "?urlparam=user/login/loginstatus";
    private static final String mUrlRegisterPhone = mFinalUrl + "?urlparam=user/register/android";
    private static final String mUrlVerifyPhone = mFinalUrl + "?urlparam=user/register/verifycode";
    private static final String mUrlLogout = mFinalUrl + "?urlparam=user/login/unlogin";
    private static final String mUrlUserInfo = mFinalUrl + "?urlparam=tv2010/index/userinfo";
    private static final String mUrlCheckUsername = mFinalUrl + "?urlparam=user/register/checkusername";
    private static final String mUrlMyCourse = mFinalUrl + "?urlparam=user/tv20150117/mycourse";
    private static final String mUrlMyCourseLarge = mFinalUrl + "?urlparam=user/tv/mycourse20141024";
    private static final String mUrlHistoryCourse = mFinalUrl + "?urlparam=user/tv/mynote";
    private static final String mUrlHistoryCourseLarge = mFinalUrl + "?urlparam=user/tv/mynote20141024";
    private static final String mUrlHistoryWork = mFinalUrl + "?urlparam=user/tv/myhistory";
    private static final String mUrlCollectCourse = mFinalUrl + "?urlparam=user/tv20150117/coursecollection";
    private static final String mUrlCollectWork = mFinalUrl + "?urlparam=collection/tv/workscollection";
    private static final String mUrlOrder = mFinalUrl + "?urlparam=user/tv20150117/myorder";
    private static final String mUrlNotice = mFinalUrl + "?urlparam=user/tv/mynotice";
    private static final String mUrlAddCollectCourse = mFinalUrl + "?urlparam=collection/tv/collectcourse";
    private static final String mUrlAddCollectWork = mFinalUrl + "?urlparam=collection/tv/collectworks";
    private static final String mUrlDelCollectCourse = mFinalUrl + "?urlparam=collection/tv/delcollectcourse";
    private static final String mUrlDelCollectWork = mFinalUrl + "?urlparam=collection/tv/delcollectworks";
    private static final String mUrlDelHistory = mFinalUrl + "?urlparam=user/tv/delhistory";
    private static final String mUrlModifyUserinfo = mFinalUrl + "?urlparam=user/tv/updateuserinfo";
    private static final String mUrlBuy = mFinalUrl + "?urlparam=pay/tv/addorder";
    private static final String mUrlRepay = mFinalUrl + "?urlparam=pay/tv/payorder";
    private static final String mUrlQueryOrder = mFinalUrl + "?urlparam=pay/tv/checkorderresult";
    private static final String mUrlCharge = mFinalUrl + "?urlparam=pay/tv/tvaddrechangeorder";
    private static final String mUrlTopPayGoods = mFinalUrl + "?urlparam=act/yunguan/goods";
    private static final String mUrlAddOrderToppay = mFinalUrl + "?urlparam=pay/tv/addorderforyunguan";
    private static final String mUrlAddOrder = mFinalUrl + "?urlparam=pay/card/addorder";
    private static final String mUrlPayOrder = mFinalUrl + "?urlparam=pay/card/payorder";
    private static final String mUrlCardCharge = mFinalUrl + "?urlparam=act/card/activation";
    private static final String mUrlFeedback = mFinalUrl + "?urlparam=feedback/tv/question";
    private static final String mUrlRecent = mFinalUrl + "?urlparam=user/tv/mylast";
    /**
     * Ends in &id=, so getWorkDetailWeixin appends the raw id straight after it.
     */
    private static final String mUrlWorkDetailWeixin = mFinalUrl + "?urlparam=weixin/course/worksdetail&id=";
    private static final String mUrlSubscribeCourse = mFinalUrl + "?urlparam=user/tv/weixinsubscribe";
    private static final String mUrlPersonalBg = mFinalUrl + "?urlparam=user/tv/mybgpicture";
    private static final String mUrlUpdate = mFinalUrl + "?urlparam=upgrade/tv/getversion";
    private static final String mUrlAd = mFinalUrl + "?urlparam=advertise/tv/recommend";
    /**
     * Public, and no method in this class uses it, so other code reads it directly without a
     * session suffix.
     */
    public static final String mVipList = mFinalUrl + "?urlparam=tv2010/index/getviplist";
    private static String mUrlGetPayPic = mFinalUrl + "?urlparam=tv2010/index/addorder";

    public static final String mUrlQueryVipOrder = mFinalUrl + "?urlparam=tv2010/index/checkorderresult&id=22311";
    /**
     * Same route as mUrlUserInfo, so getVipTime and getUserInfoUrl build identical URLs for the
     * same session.
     */
    public static final String mUrlQueryVipTime = mFinalUrl + "?urlparam=tv2010/index/userinfo";

    private static final String mUrlAddBarrage = mFinalUrl + "?urlparam=barrage/index/add";
    private static final String mUrlBarrage = mFinalUrl + "?urlparam=barrage/index/get";

    private static final String mUrlDownloadArt = mFinalUrl + "?urlparam=user/tv20150117/download";

    private static final String mUrlExercise = mFinalUrl + "?urlparam=video/subject/video";

    private static final String mUrlConfig = mFinalUrl + "?urlparam=together/index/config";

    private static final String mUrlFree = mFinalUrl + "?urlparam=user/tv/getfreetvid";

    /**
     * Public and not final, so an assignment from other code changes what getDangbeiCoursePIDUrl
     * returns from then on.
     */
    public static String mUrlDangbeiCoursePID = mFinalUrl + "?urlparam=cooperate/dangbei/addorder";

    private static final String mUrlLoginFreeCheck = mFinalUrl + "?urlparam=user/tv20150117/getstatus";

    private static final String mUrlPeilianLoginPage = mFinalUrl + "?urlparam=peilian/index/tv";

    /**
     * Builds the suffix appended by most getters. Session id and MAC appear only when non-null;
     * version and channel always appear; the channel code appears only when non-empty; the fixed
     * client-type pair always comes last. For example, session "abc", no MAC, version 12, channel
     * "x" and an empty code give &PHPSESSID=abc&verb=12&channel=x&yusic002=tv. The values come
     * from the DataStore singleton at each call, so later changes there show up in later URLs.
     */
    private static String getSession(String session_id) {
        String mac= DataStore.getInstance().getMacString();
        String params = "";
        if (session_id != null) {
            params = params + "&PHPSESSID=" + session_id;
        }
        if (mac != null) {
            params = params + "&eqid=" + mac;
        }

        int verCode = DataStore.getInstance().getVersionCode();
        String channel = DataStore.getInstance().getChannelString();
        params = params + "&verb=" + verCode;
        params = params + "&channel=" + channel;
        String code = DataStore.getInstance().getChannelCode();
        // The length check keeps an empty code from producing a key with no value.
        if (code != null && code.length() > 0){
            params = params + "&yusic001=" + code;
        }
        return params + "&yusic002=" + "tv";
    }

    public static String getHomeUrl(String session_id) {
        return mUrlHome + getSession(session_id);
    }

    public static String getUrlType(String session_id) {
        return mUrlType + getSession(session_id);
    }

    /**
     * A cateId of 0 means no category filter, so the type key is dropped. For example, page 2,
     * size 20 and cateId 0 give mUrlWorkList&page=2&num=20 plus the session suffix.
     */
    public static String getUrlWorkList(int page, int pageSize, int cateId, String session_id) {
        return mUrlWorkList + "&page=" + page + "&num=" +pageSize + (cateId == 0 ? "" : "&type=" + cateId) + getSession(session_id);
    }

    public static String getUrlCourseDetail(String id, String session_id) {
        String detailurl = mUrlCourseDetail+"&id="+id+ getSession(session_id);
        // The comparison of two equal literals always holds, so the freeapp pair is always
        // appended, after the session suffix.
        if("free".equals("free")){
            detailurl += "&freeapp=xiaotang2";
        }
        return detailurl;
    }

    public static String getUrlWorkDetail(String id, String session_id) {
        return mUrlWorkDetail+"&id="+id+ getSession(session_id);
    }

    public static String getUrlMasterList(int page, int pageSize, int cateId, String session_id) {
        return mUrlMasterList + "&page=" + page + "&num=" +pageSize + (cateId == 0 ? "" : "&type=" + cateId) + getSession(session_id);
    }

    public static String getUrlMasterDetail(String id, String session_id) {
        return mUrlMasterDetail + "&id=" + id + getSession(session_id);
    }

    public static  String getUrlForecast(String session_id) {
        return mUrlForecast +getSession(session_id);
    }

    public static  String getUrlVideoPlay(String courseId,String videoId, String session_id) {
        // A null videoId leaves out the id key, so only the course (tvid) is sent. As in
        // getUrlCourseDetail, the freeapp pair is always appended last.
        String detailurl = mUrlVideoPlay +"&tvid="+ courseId + (videoId == null ? "" : "&id=" + videoId)  + getSession(session_id);
        if ("free".equals("free")) {
            detailurl += "&freeapp=xiaotang2";
        }
        return detailurl;
    }

    /**
     * The keys do not mirror the parameter names: duration goes to duration, last_time to time,
     * and total_duration to lasttime. Keep this mapping when changing callers.
     */
    public static  String getAddPlayTimeUrl(String course_id,String work_id, int duration, int last_time, int total_duration, String session_id) {
        return mUrlAddPlayTime +"&tvid="+ course_id  + "&id=" + work_id + "&duration=" + duration + "&time=" + last_time + "&lasttime=" + total_duration + getSession(session_id);
    }

    public static String getAddPlayHitUrl(String course_id, String session_id) {
        return mUrlAddPlayHit +"&id="+ course_id + getSession(session_id);
    }

    /**
     * Returned bare, with no session suffix.
     */
    public static String getInitAppUrl() {
        return mUrlInit;
    }

    public static String getLoginUrl(String username, String password, String session_id) {
        // Only the password goes through Uri.encode, which percent-escapes characters such as &
        // and = so they cannot split the query. The username is concatenated as given.
        return mUrlLogin +"&user="+ username + "&pwd=" + Uri.encode(password)  + getSession(session_id);
    }

    public static String getLoginWeixinUrl(String session_id) {
        return mUrlLoginWeixin+ getSession(session_id);
    }

    public static String getLoginTopUrl(String userId, String cell, String email, String name, long timestamp, String sign, String session_id) {
        // Null phone, email or nick become empty values rather than being dropped, so every key is
        // always present. The timestamp and sign are inserted exactly as the caller computed them.
        return mUrlLoginTop + "&openid=" + userId + "&phone=" + (cell == null ? "" : cell) + "&email=" + (email == null ? "" : email) + "&nick=" + (name == null ? "" : name) + "&timestamp=" + timestamp + "&sign=" + sign + getSession(session_id);
    }

    public static String getLoginWeixinAndFollowUrl(String session_id) {
        return mUrlLoginWeixinAddFollow + getSession(session_id);
    }

    public static String getLoginCheckUrl(String session_id) {
        return mUrlLoginCheck + getSession(session_id);
    }

    public static String getRegisterPhoneUrl(String username, String password, String verifyCode,  String session_id) {
        // As in getLoginUrl, only the password is percent-encoded; the username and code are
        // concatenated as given.
        return mUrlRegisterPhone +"&username="+ username+ "&password=" + Uri.encode(password) + "&code=" + verifyCode + getSession(session_id);
    }

    public static String getVerifyPhoneUrl(String serial, String phone,  String session_id) {
        return mUrlVerifyPhone +"&serial="+ serial + "&phone=" + phone + getSession(session_id);
    }

    public static String getLogoutUrl(String session_id) {
        return mUrlLogout+ getSession(session_id);
    }

    public static String getUserInfoUrl(String session_id) {
        return mUrlUserInfo+ getSession(session_id);
    }

    public static final String getCheckUsername(String username, String session_id) {
        // Sends the name under the key user, as login does, while registration uses the key
        // username.
        return mUrlCheckUsername + "&user=" + username + getSession(session_id);
    }

    public static String getMyCourse(int page, int pagesize, String session_id) {
        // These paged list getters all share one shape: page and num, then the session suffix.
        return mUrlMyCourse+"&page="+ page + "&num=" + pagesize + getSession(session_id);
    }

    public static String getMyCourseLarge(int page, int pagesize, String session_id) {
        return mUrlMyCourseLarge+"&page="+ page + "&num=" + pagesize + getSession(session_id);
    }

    public static String getHistoryCourse(int page, int pagesize, String session_id) {
        return mUrlHistoryCourse+"&page="+ page + "&num=" + pagesize + getSession(session_id);
    }

    public static String getHistoryCourseLarge(int page, int pagesize, String session_id) {
        return mUrlHistoryCourseLarge+"&page="+ page + "&num=" + pagesize + getSession(session_id);
    }

    public static String getHistoryWork(int page, int pagesize, String session_id) {
        return mUrlHistoryWork+"&page="+ page + "&num=" + pagesize + getSession(session_id);
    }

    public static String getCollectCourse(int page, int pagesize, String session_id) {
        return mUrlCollectCourse+"&page="+ page + "&num=" + pagesize + getSession(session_id);
    }

    public static String getCollectWork(int page, int pagesize, String session_id) {
        return mUrlCollectWork+"&page="+ page + "&num=" + pagesize + getSession(session_id);
    }

    public static String getOrder(int page, int pagesize, String session_id) {
        return mUrlOrder+"&page="+ page + "&num=" + pagesize + getSession(session_id);
    }

    public static String getNotice(int page, int pagesize, String session_id) {
        return mUrlNotice+"&page="+ page + "&num=" + pagesize + getSession(session_id);
    }

    public static final String getAddCollectCourseUrl(String cid, String session_id) {
        return mUrlAddCollectCourse + "&id=" + cid + getSession(session_id);
    }

    public static final String getAddCollectWorkUrl(String cid, String session_id) {
        return mUrlAddCollectWork + "&id=" + cid + getSession(session_id);
    }

    public static final String getDelCollectCourseUrl(String cid, String session_id) {
        return mUrlDelCollectCourse + "&id=" + cid + getSession(session_id);
    }

    public static final String getDelCollectWorkUrl(String cid, String session_id) {
        return mUrlDelCollectWork + "&id=" + cid + getSession(session_id);
    }

    public static final String getDelHistoryUrl(String tvid, String session_id) {
        return mUrlDelHistory + "&tvid=" + tvid + getSession(session_id);
    }

    /**
     * The nick is concatenated without encoding.
     */
    public static final String getModifyUserinfo(String nick, String session_id) {
        return mUrlModifyUserinfo + "&nick=" + nick + getSession(session_id);
    }

    /**
     * A cash value of exactly 0 omits paycash. Other amounts use Java's double-to-string form, so
     * 9.9 gives &paycash=9.9 and 10 gives &paycash=10.0. The wxpay type pair appears only when
     * isWeixinPay is true.
     */
    public static final String getBuyUrl(String id, double cash, boolean isWeixinPay, String session_id) {
        return mUrlBuy + "&id=" + id + (cash == 0 ? "" : "&paycash=" + cash) + (isWeixinPay == true ? "&type=wxpay" : "") + getSession(session_id);
    }

    public static final String getRepayUrl(String id, double cash, boolean isWeixinPay, String session_id) {
        // Same parameter rules as getBuyUrl, on the pay-order route.
        return mUrlRepay + "&id=" + id + (cash == 0 ? "" : "&paycash=" + cash) + (isWeixinPay == true ? "&type=wxpay" : "") + getSession(session_id);
    }

    public static final String getQueryOrderUrl(String id, String session_id) {
        return mUrlQueryOrder + "&id=" + id + getSession(session_id);
    }

    public static final String getChargeUrl(int money, boolean isWeixinPay, String session_id) {
        // The amount is an int, so it prints with no decimal part, unlike the double cash in
        // getBuyUrl. The comefrom pair is fixed and sits between the type pair and the session
        // suffix.
        return mUrlCharge + "&cash=" + money + (isWeixinPay == true ? "&type=wxpay" : "")
                + "&comefrom=tv_yusiketang" +  getSession(session_id);
    }


    public static String getTopPayGoodsUrl(String tvid, String session_id) {
        return mUrlTopPayGoods + "&tvid=" + tvid + getSession(session_id);
    }

    public static String getAddOrderToppayUrl(String id, String param, String session_id) {
        // The param value is inserted as given, so any encoding it needs must be done by the
        // caller.
        return mUrlAddOrderToppay + "&id=" + id + "&param=" + param + getSession(session_id);
    }

    public static String getAddOrderCardUrl(String tvid, String session_id) {
        // The fixed cardpay type precedes the id here, and in getPayOrderCardUrl.
        return mUrlAddOrder + "&type=cardpay&id=" + tvid + getSession(session_id);
    }

    public static String getPayOrderCardUrl(String tvid, String session_id) {
        return mUrlPayOrder + "&type=cardpay&id=" + tvid  + getSession(session_id);
    }

    public static String getCardChargeUrl(String id, String pwd, String session_id) {
        // The card id and pwd are concatenated as given, with no encoding.
        return mUrlCardCharge + "&id=" + id + "&pwd=" + pwd + getSession(session_id);
    }

    public static final String getFeedbackUrl(String tvid, String session_id) {
        // A null tvid sends feedback with no course attached.
        return mUrlFeedback + (tvid == null ?   "" : "&tvid=" + tvid) + getSession(session_id);
    }

    public static final String getRecentUrl(String session_id) {
        return mUrlRecent  + getSession(session_id);
    }

    /**
     * Returns a URL with no session suffix; the id follows the trailing &id= of the base.
     */
    public static final String getWorkDetailWeixin(String id) {
        return mUrlWorkDetailWeixin + id;
    }

    /**
     * Sends the id under the key fid and adds no session suffix.
     */
    public static final String getSubscribeCourseUrl(String id) {
        return mUrlSubscribeCourse + "&fid=" + id;
    }

    /**
     * Returns the fixed endpoint with no parameters or session suffix.
     */
    public static final String getPersonalBg() {
        return mUrlPersonalBg;
    }


    public static String getUpdateUrl(String session_id) {
        return mUrlUpdate + getSession(session_id);
    }

    public static String getAdUrl(String session_id) {
        return mUrlAd + getSession(session_id);
    }

    public static final String getQRCodeUrl(String id, boolean isWeixinPay, String session_id) {
        // Shares the wxpay switch with getBuyUrl, but has no cash parameter.
        return mUrlGetPayPic + "&id=" + id + (isWeixinPay == true ? "&type=wxpay" : "") + getSession(session_id);
    }

    /**
     * Appends the order id and no session suffix.
     */
    public static final String getVipOrder( String order_id) {
        return mUrlQueryVipOrder + "&id=" + order_id;
    }

    public static String getVipTime(String session_id) {
        return mUrlQueryVipTime + getSession(session_id);
    }

    public static String getAddBarrageUrl(String course_id, String content, int time, String session_id) {
        // The object type is fixed at 4. The content text is concatenated without encoding, and
        // the time goes under ts.
        return mUrlAddBarrage + "&id="+ course_id + "&obj_type=4&content=" + content + "&ts=" + time + getSession(session_id);
    }

    public static String getBarrageUrl(String course_id, int time_st, int time_ed, String session_id) {
        // Asks for entries between st and et, in the same units as the ts value sent by
        // getAddBarrageUrl.
        return mUrlBarrage + "&id="+ course_id + "&obj_type=4&st=" + time_st + "&et=" + time_ed + getSession(session_id);
    }

    public static String getDownloadArtUrl() {
        return mUrlDownloadArt;
    }

    public static String getExerciseUrl(String subjectId, String videoId, String session_id) {
        return mUrlExercise + "&tvid="+ subjectId + "&vid=" + videoId + getSession(session_id);
    }

    public static String getConfigUrl(String session_id) {
        return mUrlConfig + getSession(session_id);
    }

    /**
     * The freeapp pair is the only parameter; no session suffix is added.
     */
    public static String getFreeUrl() {
        return mUrlFree + "&freeapp=xiaotang2";
    }

    /**
     * These three return fixed folder names, which callers combine with their own storage roots.
     */
    public static String getImageCacheFolderName() {
        return "ImageCache";
    }

    public static String getVideoCacheFolderName() {
        return "VideoCache";
    }

    public static String getTempFolderName() {
        return "Temp";
    }

    public static String getDangbeiCoursePIDUrl(String id, String session_id) {
        return mUrlDangbeiCoursePID + "&course_id="+ id + getSession(session_id);
    }

    public static String getLoginFreeCheckUrl(String id, String session_id) {
        // The id goes under unique_id, followed by the usual session suffix.
        return mUrlLoginFreeCheck + "&unique_id="+ id + getSession(session_id);
    }

    public static String getPeilianLoginPageUrl(String phone, String id) {
        // Carries the phone under bdhb and the id under unique_id, with no session suffix.
        return mUrlPeilianLoginPage + "&bdhb="+ phone + "&unique_id="+ id;
    }
}
