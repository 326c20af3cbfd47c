package app.model;

import app.annotations.c_2;

/**
 * Fields are public and may be written directly, bypassing the constructors.
 */
public class NotificationItem {

    @c_2("id")
    public String id;

    @c_2("message")
    public String message;

    @c_2("time")
    public String time;

    @c_2("type")
    public int type;

    @c_2("is_read")
    public boolean isRead;

    /**
     * Leaves every field at its default: null strings, type 0, isRead false.
     */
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
