/*
 * Keeps every Communication in a static in-memory list and mirrors it to one JSON file in the
 * app's files directory through Jackson. initDatabase must run first, and actualizeContext calls
 * it when no instance exists. This matters because save, triggered by each insert, update and
 * delete, writes to the path held by the static database instance. After a load, obj holds the
 * same list object as communications, and the writing flag is raised for the span of each load or
 * save. The select methods hand out the stored objects themselves, so changes made on them reach
 * the list before the next save.
 */
package com.lorrano.terminus.Classes;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Database {

    public static String TAG = "Database";

    /**
     * Starts empty, so a missing or unreadable file leads to an empty database.
     */
    private static List<Communication> communications = new ArrayList<>();

    public static Database database;
    public static RootObject obj;

    private Context context;
    private String path;
    private String name;
    private String absolutePath;

    private static boolean writing;

    public Database(Context context) {
        this.context = context;
        // getFilesDir is the app's internal storage directory, and String.valueOf turns the File
        // into its path.
        this.path = String.valueOf(context.getFilesDir());
        this.name = "terminus_db.json";
        // Get the absolute path.
        this.absolutePath = this.path + "/" + this.name;
    }

    public Context getContext() {
        return this.context;
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }

    private String getAbsolutePath() {
        return this.absolutePath;
    }

    public static boolean isWriting() {
        return writing;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public static void setWriting(boolean writing) {
        Database.writing = writing;
    }

    /**
     * Load the database file, or create it when it can't be read.
     * @param context context used to locate the files directory.
     */
    public static void initDatabase(Context context) {

        Database.setWriting(true);

        database = new Database(context);

        ObjectMapper mapper = new ObjectMapper();

        try {
            // Jackson throws IOException when the file is missing or malformed; the catch only
            // logs, leaving obj as it was, which is null on the first start.
            obj = mapper.readValue(new File(database.getAbsolutePath()), RootObject.class);
            communications = obj.getCommunications();
        } catch (IOException error) {
            Log.e(TAG, error.toString());
        }

        if (obj != null) {
            Log.i(TAG, "Database recovered from " + database.getAbsolutePath());
        } else {
            // Writes a new RootObject around the current list so that the next start can read the
            // file back.
            obj = new RootObject(communications);
            try {
                mapper.writeValue(new File(database.getAbsolutePath()), new RootObject(communications));
                Log.i(TAG, "Database created in " + database.getAbsolutePath());
            } catch (IOException error) {
                Log.e(TAG, error.toString());
            }
        }

        Database.setWriting(false);
    }

    public static void actualizeContext(Context context) {
        if (isNull()) {
            initDatabase(context);
        }
        // Any needed init has run by now, so database is non-null here; only its context is
        // replaced.
        Database.database.setContext(context);
    }

    private static void save() {
        ObjectMapper mapper = new ObjectMapper();
        Database.setWriting(true);
        try {
            // Serialize first so that a mapping failure leaves the file untouched.
            mapper.writeValueAsString(obj);
            try {
                mapper.writeValue(new File(Database.database.getAbsolutePath()), obj);
                Log.i(TAG, "Database saved in " + Database.database.getAbsolutePath());
            } catch (IOException error) {
                Log.e(TAG, error.toString());
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        Database.setWriting(false);
    }

    public static boolean isNull() {
        return Database.database == null;
    }

    /**
     * Linear scan that returns the stored object itself, or null when no id matches.
     */
    public static Communication selectCommunication(int id) {
        for (Communication communication : communications) {
            if (communication.getId() == id)
                return communication;
        }
        return null;
    }

    public static void insertCommunication(Communication communication) {
        // Ids are not checked for uniqueness; with two equal ids, selectCommunication returns the
        // one added first.
        communications.add(communication);
        Database.save();
    }

    public static void updateCommunication(int id, Communication communication) {
        for (Communication data : communications) {
            if (data.getId() == id) {
                data.setUrl(communication.getUrl());
                data.setPort(communication.getPort());
                data.setFullAddress(communication.getFullAddress());
                data.setProtocol(communication.getProtocol());
                data.setUsername(communication.getUsername());
                data.setPassword(communication.getPassword());
                data.setExchanges(communication.getExchanges());
                data.setConnected(communication.isConnected());
                // Refreshed on each update, so compareTo then ranks this communication first.
                // colorId and status are kept from the stored object, and the break below limits
                // the change to the first matching id.
                data.setLastUsed(System.currentTimeMillis());
                Database.save();
                break;
            }
        }
    }

    /**
     * Update a message in an exchange message
     * @param id Communication ID in the database
     * @param timestamp timestamp message to update
     * @param message New message to save
     */
    public static void updateExchange(int id, long timestamp, CMessage message) {
        // Get communication from ID.
        Communication communication = selectCommunication(id);
        if (communication != null) {
            Map<Long, List<CMessage>> exchanges = communication.getExchanges();
            if (exchanges != null && exchanges.size() > 0) {
                for (Map.Entry<Long, List<CMessage>> exchange : exchanges.entrySet()) {
                    List<CMessage> messages = exchange.getValue();
                    if (messages != null && messages.size() > 0) {
                        for (CMessage data : messages) {
                            // Every message with this timestamp in any exchange list is
                            // overwritten, not just the first one.
                            if (data.getTimestamp() == timestamp) {
                                data.setTimestamp(message.getTimestamp());
                                data.setValue(message.getValue());
                                data.setOrigin(message.getOrigin());
                                data.setSeen(message.isSeen());
                            }
                        }
                    }
                }
            }
            // Passes the stored object back, so its fields are copied onto themselves; the effects
            // are the lastUsed refresh and a save, which also happen when no message matched.
            updateCommunication(id, communication);
        }
    }

    public static void deleteCommunication(int id) {
        for (Communication communication : communications) {
            if (communication.getId() == id) {
                // Breaking right after remove stops the for-each loop before it would call next on
                // the changed list, which would throw ConcurrentModificationException.
                Database.communications.remove(communication);
                Database.save();
                break;
            }
        }
    }

    public static int countCommunications() {
        return selectAllCommunications().size();
    }

    public static List<Communication> selectAllCommunications() {
        // A copy, so callers can sort or change the returned list without touching the stored one;
        // the elements are still shared.
        return new ArrayList<>(Database.communications);
    }

    public static List<Communication> selectAllDefaultCommunications() {
        List<Communication> filtered_communications = new ArrayList<>();
        List<Communication> communications = new ArrayList<>(Database.communications);
        for (Communication communication : communications) {
            // The constructor sets status to default, so only entries given another status through
            // setStatus are filtered out here.
            if (communication.getStatus().equals(Communication.statusDefault))
                filtered_communications.add(communication);
        }
        return filtered_communications;
    }

    public static List<Communication> selectAllArchivedCommunications() {
        List<Communication> filtered_communications = new ArrayList<>();
        List<Communication> communications = new ArrayList<>(Database.communications);
        for (Communication communication : communications) {
            if (communication.getStatus().equals(Communication.statusArchived))
                filtered_communications.add(communication);
        }
        return filtered_communications;
    }


    /**
     * Return communication selected by his full address.
     * @param fullAddress full address to look for.
     * @return matching default communication, or null.
     */
    public static Communication selectDefaultCommunicationByFullAddress(String fullAddress) {
        List<Communication> communications = selectAllDefaultCommunications();
        if (communications.size() > 0) {
            for (Communication communication : communications) {
                // The first match in list order wins.
                if (communication.getFullAddress().equals(fullAddress))
                    return communication;
            }
        }
        return null;
    }

    /**
     * Check if we haven't already communication with the same full address.
     * @param fullAddress full address to look for.
     * @return true if a default communication already uses it.
     */
    public static boolean isDefaultCommunicationDuplicate(String fullAddress) {
        // Only default entries count: with an archived "host:22" stored, checking "host:22"
        // returns false.
        List<Communication> communications = selectAllDefaultCommunications();
        if (communications.size() > 0) {
            for (Communication communication : communications) {
                if (communication.getFullAddress().equals(fullAddress))
                    return true;
            }
        }
        return false;

    }
}
