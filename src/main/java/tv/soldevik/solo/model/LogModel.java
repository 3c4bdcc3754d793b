/*
 * Mutable log entry that pairs a message with a time; the Date is stored as passed, not copied.
 */
package tv.soldevik.solo.model;

import java.util.Date;

public class LogModel {
    private String mMessage;
    private Date mTime;

    public LogModel(String message, Date time) {
        mMessage = message;
        mTime = time;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setTime(Date time) {
        mTime = time;
    }

    public String getMessage() {
        return mMessage;
    }

    public Date getTime() {
        return mTime;
    }
}
