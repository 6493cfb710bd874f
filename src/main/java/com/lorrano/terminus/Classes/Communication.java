/*
 * Stores one saved connection target and its message history, mapped to and from the JSON database
 * file by Jackson. The constructor derives fullAddress from url and port and stamps lastUsed and
 * status itself. When the JSON holds values for those three, Jackson applies them afterwards
 * through their setters. Database changes stored instances in place through the setters, and
 * compareTo orders instances by most recent use.
 */
package com.lorrano.terminus.Classes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.NavigableMap;

/**
 * Entity used for encode and serialize a Communication to be saved in the database.
 */
@JsonPropertyOrder({"id", "url", "port", "fullAddress", "protocol", "username", "password", "exchanges", "colorId", "connected", "lastUsed"})
public class Communication implements Comparable<Communication> {

    public static String TAG = "Communication";

    public static String intent = "communicationId";

    // Expected values for protocol; the constructor and setter store any string without checking
    // it.
    public static String protocolTelnet = "telnet";
    public static String protocolSsl = "ssl";
    public static String protocolSsh = "ssh";

    // Database's default and archived filters compare status against these with equals, so a
    // status holding any other string appears in neither list.
    public static String statusDefault = "default";
    public static String statusArchived = "archived";

    private int id;
    private String url;
    private int port;
    private String fullAddress;
    private String protocol;
    private String username;
    private String password;
    // Groups messages under a long key; as a navigable map, lastEntry gives the group with the
    // greatest key, which CommunicationManager treats as the newest.
    private NavigableMap<Long, List<CMessage>> exchanges;
    private int colorId;
    private boolean connected;
    private long lastUsed;
    private String status;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public Communication(@JsonProperty("id")         int id,
                  @JsonProperty("url")        String url,
                  @JsonProperty("port")       int port,
                  @JsonProperty("protocol")   String protocol,
                  @JsonProperty("username")   String username,
                  @JsonProperty("password")   String password,
                  @JsonProperty("exchanges")  NavigableMap<Long, List<CMessage>> exchanges,
                  @JsonProperty("colorId")    int colorId,
                  @JsonProperty("connected")  boolean connected) {
        this.id = id;
        this.url = url;
        this.port = port;
        // Computed once; later setUrl or setPort calls do not refresh it, so code that changes
        // either must also call setFullAddress, as Database.updateCommunication does. Example: url
        // "example.org" and port 23 give "example.org:23", the string used by the
        // duplicate-address checks.
        this.fullAddress = this.url + ":" + this.port;
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.exchanges = exchanges;
        this.colorId = colorId;
        this.connected = connected;
        // Each construction, including loading from JSON, stamps the current time unless the JSON
        // supplies lastUsed to the setter afterwards.
        this.lastUsed = System.currentTimeMillis();
        // New instances start as default, so they appear in selectAllDefaultCommunications until
        // setStatus changes them.
        this.status = statusDefault;
    }

    public int getId() {
        return this.id;
    }

    public String getUrl() {
        return this.url;
    }

    public int getPort() {
        return this.port;
    }

    public String getFullAddress() {
        return this.fullAddress;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public NavigableMap<Long, List<CMessage>> getExchanges() {
        return this.exchanges;
    }

    public int getColorId() {
        return this.colorId;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public long getLastUsed() {
        return this.lastUsed;
    }

    public String getStatus() {
        return this.status;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setExchanges(NavigableMap<Long, List<CMessage>> exchanges) {
        this.exchanges = exchanges;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Lists the constructor's properties only; lastUsed and status are not included.
        return  "id : " + this.getId() + "\n" +
                "url : " + this.getUrl() + "\n" +
                "port : " + this.getPort() + "\n" +
                "fullAddress : " + this.getFullAddress() + "\n" +
                "protocol : " + this.getProtocol() + "\n" +
                "username : " + this.getUsername() + "\n" +
                "password : " + this.getPassword() + "\n" +
                "exchanges : " + this.getExchanges() + "\n" +
                "colorId : " + this.getColorId() + "\n" +
                "connected : " + this.isConnected() + "\n";
    }

    @Override
    public int compareTo(Communication communication) {
        // The arguments are swapped to give descending order: an entry last used at 2000 sorts
        // before one used at 1000, so sorting puts the most recently used first.
        return Long.compare(communication.getLastUsed(), this.getLastUsed());
    }
}
