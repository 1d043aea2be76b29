/*
 * Keeps a single status value for a request object, answers predicates over it, and passes each
 * outcome to registered listeners with a result kind and a message. Subclasses move the status
 * through setStatus and call the matching notify method. The session id comes from the global
 * session info.
 */
package tv.galsania.edu.art.struct.base;

import java.util.ArrayList;

import tv.galsania.edu.art.util.GlobalData;

/**
 * Holds the request status and notifies listeners of each outcome. A copy of the listener list is
 * iterated, so a listener may add or remove listeners inside onResult.
 */
public abstract class StructStatusBase {
    private Status mStatus = Status.Status_Init;

    public enum StructResult {
        Success, Empty, RequestFail, ResultError, ParseError
    }

    public interface OnResultListener {
        void onResult(StructStatusBase struct, StructResult result, String resultStr);
    }

    private ArrayList<OnResultListener> mListeners = new ArrayList<OnResultListener>();
    /**
     * Static and shared by every instance: all RequestFail listeners receive whatever was set
     * last, and it is null until set.
     */
    public static String mRequestFailReason;

    public static void setRequestFailReason(String requestFailReason) {
        StructStatusBase.mRequestFailReason = requestFailReason;
    }

    public void addOnResultListener(OnResultListener l) {
        this.mListeners.add(l);
    }

    public void removeOnResultListener(OnResultListener l) {
        this.mListeners.remove(l);
    }

    protected void onResultSuccess(String resultString) {
        for (OnResultListener l : new ArrayList<OnResultListener>(mListeners)) {
            l.onResult(this, StructResult.Success, resultString);
        }
    }

    protected void onParseError() {
        for (OnResultListener l : new ArrayList<OnResultListener>(mListeners)) {
            l.onResult(this, StructResult.ParseError, "parse error");
        }
    }

    // 请求无法得到应答的错误处理
    protected void onRequestError() {
        for (OnResultListener l : new ArrayList<OnResultListener>(mListeners)) {
            l.onResult(this, StructResult.RequestFail, mRequestFailReason);
        }
    }

    // 请求后，应答错误的经过code判断后的错误处理
    protected void onResultError(String errorStr) {
        for (OnResultListener l : new ArrayList<OnResultListener>(mListeners)) {
            l.onResult(this, StructResult.ResultError, errorStr);
        }
    }

    protected void onResultEmpty(String errorStr) {
        for (OnResultListener l : new ArrayList<OnResultListener>(mListeners)) {
            l.onResult(this, StructResult.Empty, errorStr);
        }
    }

    public String getSessionId() {
        return GlobalData.getInstance().getSessionInfo().getSessionId();
    }

    /**
     * Only returns the status to Init; registered listeners stay in place.
     */
    public void reset() {
        mStatus = Status.Status_Init;
    }

    public Status getStatus() {
        return mStatus;
    }

    protected void setStatus(Status status) {
        mStatus = status;
    }

    public boolean isNew() {
        return mStatus == Status.Status_Success;
    }

    /**
     * True for each finished outcome; Init, Fetching and Old are excluded.
     */
    public boolean isReturned() {
        return mStatus == Status.Status_Success
                || mStatus == Status.Status_ResultError
                || mStatus == Status.Status_RequestFailure
                || mStatus == Status.Status_Empty;
    }

    public boolean isFetching() {
        return mStatus == Status.Status_Fetching;
    }

    public boolean isLazy() {
        return mStatus == Status.Status_Init;
    }

    /**
     * Empty is not an error here, although isReturned counts it as finished.
     */
    public boolean isError() {
        return mStatus == Status.Status_RequestFailure
                || mStatus == Status.Status_ResultError;
    }

    public boolean isRequestFailure() {
        return mStatus == Status.Status_RequestFailure;
    }

    public boolean isResultError() {
        return mStatus == Status.Status_ResultError;
    }

    public boolean isNotNew() {
        return mStatus == Status.Status_Init || mStatus == Status.Status_Old;
    }

    /**
     * The paging subclass overrides this with a different meaning: it returns true when a response
     * reported a total of zero.
     */
    public boolean isEmpty() {
        return mStatus == Status.Status_Empty;
    }

    /**
     * Status_Old is grouped with Init in isNotNew and counts as neither returned nor fetching.
     */
    public enum Status {
        Status_Init, 
        Status_Fetching, 
        Status_Old, 
        Status_Success, 
        Status_ResultError, 
        Status_Empty, 
        Status_RequestFailure,
    }

    /**
     * True for every state except Success and Fetching, so a struct that is still Init or ended
     * Empty or in error asks for a refresh.
     */
    public boolean needRefresh() {
        return mStatus != Status.Status_Success
                && mStatus != Status.Status_Fetching;
    }
}
