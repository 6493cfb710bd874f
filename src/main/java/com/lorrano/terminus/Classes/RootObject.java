/*
 * Holds the list of communications that Jackson builds from a JSON object with a "communications"
 * property, and hands out new communication ids. The list is static, so every instance shares one
 * list, and each constructor or setter call replaces it for all of them.
 */
package com.lorrano.terminus.Classes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonPropertyOrder("communications")
public class RootObject {

    public static String TAG = "RootObject";

    private static List<Communication> communications;


    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public RootObject(@JsonProperty("communications") List<Communication> communications) {
        RootObject.communications = communications;
    }

    // getter method
    public List<Communication> getCommunications() {
        return communications;
    }

    // setter method
    public void setCommunications(List<Communication> communications) {
        RootObject.communications = communications;
    }

    // returns one more than the highest communication id, or 1 if there are none
    public int communicationUniqId() {

        List<Integer> idSet = new ArrayList<>();
        for (Communication communication : communications) {    // populate array list
            idSet.add(communication.getId());
        }

        // The ids are collected and the largest plus one is returned: ids 3 and 7 give 8, and an
        // empty list gives 0 + 1 = 1; a gap such as a missing 5 is not reused.
        int uniqId = 0;
        if (!idSet.isEmpty()) uniqId = Collections.max(idSet);  // get max id
        uniqId += 1;                                            // increment id

        return uniqId;
    }
}
