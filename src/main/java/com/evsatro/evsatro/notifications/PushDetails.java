/*
 * Carries one incoming push from the message's data map to the notification and the activity it
 * opens. fromMap copies the known keys and derives type from the execute action. It returns null
 * for pushes that should not be shown, so callers need only a null check and a type check. The
 * object is Parcelable so it can travel inside the notification's Intent.
 */
package com.evsatro.evsatro.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsatro.evsatro.tool.MiscUtils;
import com.evsatro.evsatro.work.PreferencesStore;

import java.util.Map;

public class PushDetails implements Parcelable {
    /**
     * 0 means the action matched none of the known strings; other values come from typeForAction.
     */
    public int type = 0;
    public String title;
    public String body;
    public String action;
    public String event;
    public String url;
    public String resource;
    public String gaCategory;
    public String gaLabel;
    public Long fromTimestamp;
    public Long toTimestamp;

    /**
     * Yields null for a null map, for a push whose title and body are both blank, and for one
     * whose sender_id equals the logged-in user's id. A timestamp that is present but not numeric
     * makes Long.valueOf throw NumberFormatException, which this method does not catch.
     */
    public static PushDetails fromMap(Map<String, String> msgMap) {
        if (msgMap == null) {
            return null;
        }

        PushDetails data = new PushDetails();

        data.title = msgMap.get("title");
        data.body = msgMap.get("body");
        data.action = msgMap.get("execute");
        data.event = msgMap.get("event");
        data.url = msgMap.containsKey("url") ? msgMap.get("url") : null;
        data.resource = msgMap.containsKey("resource")
                ? msgMap.get("resource") : null;
        data.fromTimestamp = msgMap.containsKey("from_timestamp")
                ? Long.valueOf(msgMap.get("from_timestamp")) : null;
        data.toTimestamp = msgMap.containsKey("to_timestamp")
                ? Long.valueOf(msgMap.get("to_timestamp")) : null;
        data.type = typeForAction(data.action);
        if (data.event != null && data.event.equalsIgnoreCase("legacy")) {
            data.event = null;
        }

        data.gaCategory = msgMap.containsKey("ga_ec") ? msgMap.get("ga_ec") : null;
        data.gaLabel = msgMap.containsKey("ga_el") ? msgMap.get("ga_el") : null;

        if (MiscUtils.isBlank(data.body) && MiscUtils.isBlank(data.title))
            return null;

        // pushes sent by the current user are ignored
        if (msgMap.containsKey("sender_id")
                && msgMap.get("sender_id").equals(PreferencesStore.INSTANCE.getProfileUserId().toString()))
            return null;

        return data;
    }

    /**
     * Matching ignores case, so PHOTOS_ALBUM_CREATED also gives 3; a null or unknown action gives
     * 0.
     */
    private static int typeForAction(String action) {
        if (action != null) {
            if (action.equalsIgnoreCase("show_subsciptions_screen")) {
                return 1;
            } else if (action.equalsIgnoreCase("photos_album_created")) {
                return 3;
            } else if (action.equalsIgnoreCase("family_member_left")) {
                return 4;
            } else if (action.equalsIgnoreCase("photos_album_deleted")) {
                return 5;
            } else if (action.equalsIgnoreCase("family_user_joined")) {
                return 7;
            } else if (action.equalsIgnoreCase("family_photos_items_changed")) {
                return 6;
            }
        }
        return 0;
    }


    protected PushDetails() {}

    /**
     * Reads type and the six strings in exactly the order writeToParcel writes them; changing one
     * order without the other mixes up the fields.
     */
    protected PushDetails(Parcel in) {
        type = in.readInt();
        title = in.readString();
        body = in.readString();
        action = in.readString();
        event = in.readString();
        url = in.readString();
        resource = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The analytics fields and the two timestamps are not written, so a copy rebuilt from the
        // parcel has them null.
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(action);
        dest.writeString(event);
        dest.writeString(url);
        dest.writeString(resource);

    }

    /**
     * Lets the Intent extra be rebuilt into a PushDetails on the receiving side.
     */
    public static final Creator<PushDetails> CREATOR = new Creator<PushDetails>() {
        @Override
        public PushDetails createFromParcel(Parcel in) {
            return new PushDetails(in);
        }

        @Override
        public PushDetails[] newArray(int size) {
            return new PushDetails[size];
        }
    };

    /**
     * Prints the same fields that go into the parcel, with null values shown as the text null.
     */
    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();
        data.append("[ ");
        data.append("type= ").append(type).append(" ");
        data.append("title= ").append(title).append(" ");
        data.append("body= ").append(body).append(" ");
        data.append("action= ").append(action).append(" ");
        data.append("event= ").append(event).append(" ");
        data.append("url= ").append(url).append(" ");
        data.append("resource= ").append(resource).append(" ");
        data.append("]");

        return data.toString();
    }
}
