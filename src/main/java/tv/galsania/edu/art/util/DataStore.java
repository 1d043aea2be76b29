/*
 * Keeps the app's persisted settings and small state in five private SharedPreferences files: user
 * identity and sessions, general config, the daily auto background, the current ad, and player
 * options. The constructor records the application through a weak reference, and later methods use
 * it for resources, cache paths and statistics calls. Day-based rules compare dates packed as
 * yyyyMMdd integers, so a larger number means a later day. Writes go through apply, so they reach
 * memory at once and disk in the background.
 */
package tv.galsania.edu.art.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.umeng.StatisticHelper;

public class DataStore {

    /**
     * Skin values stored under "skin"; SKIN_NOT_SET is what getSkin reads when none was saved, and
     * it makes getSkin choose by memory size.
     */
    public static final int SKIN_NOT_SET = 0;
    public static final int SKIN_FAST = 1;
    public static final int SKIN_BEAUTY = 2;

    /**
     * Login types stored under "logintype"; getLoginType falls back to LOGIN_BY_PHONE when none
     * was saved.
     */
    public static final int LOGIN_BY_PHONE = 1;
    public static final int LOGIN_BY_WEIXIN = 2;

    private static final String TAG = DataStore.class.getName();
    private static DataStore mDataStore;
    /**
     * Set by every constructor call and read by getInstance and by the methods that need a
     * Context; held weakly so this static field does not by itself keep the application alive.
     */
    private static WeakReference<EduApplication> mApplication;

    private SharedPreferences userInfo;
    private SharedPreferences config;
    private SharedPreferences autoBg;
    private SharedPreferences ad;
    private SharedPreferences player;

    public DataStore(EduApplication application) {
        this.userInfo = application.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        this.config = application.getSharedPreferences("config", Context.MODE_PRIVATE);
        this.autoBg = application.getSharedPreferences("autoBg", Context.MODE_PRIVATE);
        this.ad = application.getSharedPreferences("ad", Context.MODE_PRIVATE);
        this.player = application.getSharedPreferences("player", Context.MODE_PRIVATE);
        mApplication = new WeakReference<>(application);
    }

    /**
     * Creates a DataStore only on the first call; later calls keep the first instance and ignore
     * their argument.
     */
    public static void init(EduApplication application) {
        if (mDataStore == null) {

            mDataStore = new DataStore(application);
        }
    }

    /**
     * Goes through the application rather than mDataStore; mApplication is null until a DataStore
     * has been constructed, so calling this earlier throws NullPointerException.
     */
    public static DataStore getInstance() {
        return mApplication.get().getDataStore();
    }

    public void putUsername(String username) {
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putString("username", username);
        editor.apply();
    }

    public void putNickname(String nick) {
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putString("nickname", nick);
        editor.apply();
    }

    public void putLoginType(int type) {
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putInt("logintype", type);
        editor.apply();
    }

    public int getLoginType() {
        return userInfo.getInt("logintype", LOGIN_BY_PHONE);
    }

    /**
     * Removes only the "pwd" key; username, nickname, login type and session ids stay.
     */
    public void clearLoginInfo() {
        SharedPreferences.Editor editor = userInfo.edit();
        editor.remove("pwd");
        editor.apply();
    }

    public void clearNickname() {
        SharedPreferences.Editor editor = userInfo.edit();
        editor.remove("nickname");
        editor.apply();
    }

    public String getLastUsername() {
        return userInfo.getString("username", null);
    }

    public String getLastNickname() {
        return userInfo.getString("nickname", null);
    }

    public void putInitSessionId(String initSessionId) {
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putString("init_sessionid", initSessionId);
        editor.apply();
    }

    public void putUserSessionId(String userSessionId) {
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putString("user_sessionid", userSessionId);
        editor.apply();
    }

    public void clearUserSessionId() {
        SharedPreferences.Editor editor = userInfo.edit();
        editor.remove("user_sessionid");
        editor.apply();
    }

    public String getInitSessionId() {
        return userInfo.getString("init_sessionid", null);
    }

    public String getUserSessionId() {
        return userInfo.getString("user_sessionid", null);
    }

    /**
     * The picture is stored per user under "face_" plus the last saved username; with no username
     * saved the key becomes "face_null", and after the username changes getFace no longer sees the
     * earlier value.
     */
    public void putFace(String face) {
        String username = getLastUsername();
        String key = "face_" + username;
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putString(key, face);
        editor.apply();
    }

    public String getFace() {
        String username = getLastUsername();
        String key = "face_" + username;
        return userInfo.getString(key, null);
    }

    /**
     * Counts free plays per day in config: on the first call of a new day it stores the date,
     * resets "times" to 0 and returns true; on the same day it returns false once three plays were
     * counted.
     */
    private boolean hasFreePlayChance() {
        boolean hasChance = true;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // yyyyMMdd read as an integer keeps calendar order, so lastDate < date holds exactly when
        // today is later than the stored day; the default 0 makes the very first call a new day.
        int date = Integer.valueOf(df.format(new Date()));
        int lastDate = config.getInt("date", 0);
        int times = config.getInt("times", 0);
        if (lastDate < date) // 新的一天
        {
            config.edit().putInt("date", date).apply();
            config.edit().putInt("times", 0).apply();
        } else {
            if (times >= 3)
                hasChance = false;
        }
        return hasChance;
    }

    /**
     * Read, increment and write back; the count keeps growing past 3, and only hasFreePlayChance
     * resets it when the day changes.
     */
    public void addPlayTimes() {
        int times = config.getInt("times", 0);
        config.edit().putInt("times", ++times).apply();
    }

    /**
     * Calling this also runs the daily reset. Example: the third play was counted today, so times
     * is 3, hasFreePlayChance returns false and this returns true; on the next day the reset makes
     * hasFreePlayChance true and this false.
     */
    public boolean needPopLogin() {
        return !hasFreePlayChance() && config.getInt("times", 0) >= 3;
    }

    public void setClarity(String clarity) {
        config.edit().putString("clarity", clarity).apply();
    }

    public String getClarity() {
        // Falls back to "shd" when no clarity was saved.
        return config.getString("clarity", "shd");
    }

    public String getMacString() {
        return config.getString("mac", null);
    }

    public void setMacString(String mac) {
        config.edit().putString("mac", mac).apply();
    }

    public int getVersionCode() {
        return config.getInt("version", 0);
    }

    public void setVersionCode(int version) {
        config.edit().putInt("version", version).apply();
    }

    public String getChannelString() {
        return config.getString("channel", null);
    }

    public String getChannelCode() {
        return config.getString("channel_code", null);
    }

    public void setChannelString(String channel) {
        config.edit().putString("channel", channel).apply();
    }

    public void setChannelCode(String code) {
        config.edit().putString("channel_code", code).apply();
    }

    /**
     * Returns true at most once per day value: the first call on a day stores that day under
     * "today", so later calls that day return false. Unlike hasFreePlayChance it tests for any
     * change, not only a later day, and formats with the default locale.
     */
    public boolean needRequestAutoBg() {
        boolean needRequest = false;
        int lastDay = autoBg.getInt("today", 0);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(new Date());
        int today = Integer.valueOf(date);
        if (lastDay != today) {
            autoBg.edit().putInt("today", today).apply();
            needRequest = true;
        }
        return needRequest;
    }

    /**
     * A picture already in the cache is made the current background right away and false is
     * returned; when it is missing, true is returned and no path is stored.
     */
    public boolean needDownloadAutoBg(String picUrl) {
        boolean needDownload;
        String path = getAutoBgSavePath(picUrl);
        File file = new File(path);
        if (file.exists()) {
            setAutoBgPath(picUrl);
            needDownload = false;
        } else
            needDownload = true;
        return needDownload;
    }

    /**
     * The path is the temp cache folder plus the last segment of the URL, so two URLs ending in
     * the same file name share one file.
     */
    public String getAutoBgSavePath(String picUrl) {
        String fileName = getFileName(picUrl);
        return StorageUtils.getCacheDirectory(mApplication.get(), CommonUtil.getTempFolderName()).getAbsolutePath() + "/" +
               fileName;
    }

    public void setAutoBgPath(String picUrl) {
        autoBg.edit().putString("path", getAutoBgSavePath(picUrl)).apply();
    }

    public String getAutoBgPath() {
        return autoBg.getString("path", null);
    }

    /**
     * Takes the text after the last '/' or '\\'. Example: "a/b.jpg" gives "b.jpg"; in "a/b/" the
     * separator is the last character, so index + 1 equals the length and "autobg" is used; a
     * string with no separator is returned whole.
     */
    private String getFileName(String picUrl) {
        int index = picUrl.lastIndexOf('/');
        index = Math.max(index, picUrl.lastIndexOf('\\'));
        return index + 1 >= picUrl.length() ? "autobg" : picUrl.substring(index + 1);
    }

    public void setMemInfo() {
        long memSize = CommonMethod.getTotalMem();
        config.edit().putLong("memsize", memSize).apply();
    }

    /**
     * Compares the size saved by setMemInfo with the fixed threshold; before setMemInfo runs, the
     * default 0 makes this false.
     */
    private boolean hasHighMem() {
        final long TOTAL_MEM = 1000000L;
        return config.getLong("memsize", 0) >= TOTAL_MEM;
    }

    public void setSkin(int skin) {
        config.edit().putInt("skin", skin).apply();
    }

    /**
     * An explicit choice wins; when none was saved the result is computed on each call from memory
     * and not stored, so it follows later setMemInfo calls.
     */
    public int getSkin() {
        int skin = config.getInt("skin", SKIN_NOT_SET);
        if (skin == SKIN_NOT_SET) return hasHighMem() ? SKIN_BEAUTY : SKIN_FAST;
        return skin;
    }

    /**
     * The shown flag is reset only when the path differs from the stored one, so setting the same
     * ad again keeps it marked as shown.
     */
    public void setAd(String path) {
        String last = ad.getString("ad", null);
        if (last == null || !last.equals(path)) {
            ad.edit().putString("ad", path).apply();
            ad.edit().putBoolean("has_show", false).apply();
        }
    }

    public void showAd() {
        ad.edit().putBoolean("has_show", true).apply();
    }

    /**
     * Removes both the path and the shown flag.
     */
    public void clearAd() {
        ad.edit().clear().apply();
    }

    /**
     * Index 0 holds the ad path as a String or null, index 1 a Boolean that is false when never
     * set.
     */
    public Object[] getAd() {
        Object[] result = new Object[2];
        result[0] = ad.getString("ad", null);
        result[1] = ad.getBoolean("has_show", false);
        return result;
    }

    /**
     * Barrage is on by default.
     */
    public boolean getBarrageStatus() {
        return player.getBoolean("barrage", true);
    }

    public void setBarrageStatus(boolean on) {
        player.edit().putBoolean("barrage", on).apply();
        StatisticHelper.onChangeBarrageStatus(mApplication.get(), on);
    }

    /**
     * The guide counts as seen only up to the version saved by setHasPlayerGuide, so raising the
     * player_guide_version resource shows it again; with nothing saved the stored value is 0.
     */
    public boolean needPlayerGuide() {
        int guide_version = mApplication.get().getResources().getInteger(R.integer.player_guide_version);
        return guide_version > player.getInt("player_guide_version", 0);
    }

    public void setHasPlayerGuide() {
        int guide_version = mApplication.get().getResources().getInteger(R.integer.player_guide_version);
        player.edit().putInt("player_guide_version", guide_version).apply();
    }

    /**
     * Returns -1 when no status was saved; setExerciseStatus reports any value above 0 as on.
     */
    public int getExerciseStatus() {
        return player.getInt("exercise", -1);
    }

    public void setExerciseStatus(int on) {
        player.edit().putInt("exercise", on).apply();
        StatisticHelper.onChangeExerciseStatus(mApplication.get(), on > 0);
    }

    public void putFreeId(int freeId) {
        config.edit().putInt("freeId", freeId).apply();
    }

    public int getFreeId() {
        return config.getInt("freeId", 0);
    }

}
