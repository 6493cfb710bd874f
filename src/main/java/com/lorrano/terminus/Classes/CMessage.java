/*
 * Holds one chat message, mapped to and from JSON by Jackson through a constructor that takes all
 * four properties by name. Messages sit in lists inside a Communication's exchanges map.
 * Database.updateExchange overwrites a stored message in place through the setters, and
 * CommunicationManager reads the newest message for previews and checks the seen flag for unread
 * marks.
 */
package com.lorrano.terminus.Classes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"timestamp", "value", "origin"})
public class CMessage {

    public static String TAG = "CMessage";

    // Values meant for origin; nothing in this class checks that origin holds one of them.
    public static String originClient = "client";
    public static String originServer = "server";

    private long timestamp;
    private String value;
    private String origin;
    // Left out of the property order annotation, so Jackson writes it after the three ordered
    // properties.
    private boolean seen;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    CMessage(@JsonProperty("timestamp")     long timestamp,
             @JsonProperty("value")         String value,
             @JsonProperty("origin")        String origin,
             @JsonProperty("seen")          boolean seen) {
        this.timestamp = timestamp;
        this.value = value;
        this.origin = origin;
        this.seen = seen;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
