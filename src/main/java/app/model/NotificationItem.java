/*
 * A notification record whose public fields are bound to Firebase Realtime Database keys through
 * PropertyName. The empty constructor lets the database client create an instance by reflection
 * before it fills the fields; the five-argument constructor builds an item directly in code.
 */
package app.model;

import com.google.firebase.database.PropertyName;

public class NotificationItem {

    @PropertyName("id")
    public String id;

    @PropertyName("message")
    public String message;

    @PropertyName("time")
    public String time;

    /**
     * The primitive int and boolean fields read 0 and false when their keys are missing.
     */
    @PropertyName("type")
    public int type;

    @PropertyName("is_read")
    public boolean isRead;

    public NotificationItem() {
    }

    public NotificationItem(String id, String message, String time, int type, boolean isRead) {
        this.id = id;
        this.message = message;
        this.time = time;
        this.type = type;
        this.isRead = isRead;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public boolean isRead() {
        return isRead;
    }
}
