/*
 * Holds a numeric rating with an optional comment and carries them between Android components as a
 * Parcelable. writeToParcel writes the int and then the string, and the Parcel constructor reads
 * them in that same order, so the two must change together. The no-argument constructor and the
 * setters serve code that builds a rating directly; rating reads 0 and comment null until set.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Rating implements Parcelable{
    private int rating;
    private String comment;
    public Rating() {}

    protected Rating(Parcel in) {
        rating = in.readInt();
        comment = in.readString();
    }

    public static final Creator<Rating> CREATOR = new Creator<Rating>() {
        @Override
        public Rating createFromParcel(Parcel in) {
            return new Rating(in);
        }

        @Override
        public Rating[] newArray(int size) {
            return new Rating[size];
        }
    };

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rating);
        dest.writeString(comment);
    }
}
