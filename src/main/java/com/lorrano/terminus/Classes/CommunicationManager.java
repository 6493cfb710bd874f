/*
 * Static helpers that turn a Communication into display values: a random color slot, the resource
 * color for that slot, the newest message's text and a relative date label, an unread flag, and a
 * test on the url's first character. The newest message is found by taking the entry with the
 * highest key in the exchanges map and then the last element of its list. So "newest" depends on
 * position in the map and list, not on the messages' own timestamps. Date formatting is delegated
 * to DateUtils.
 */
package com.lorrano.terminus.Classes;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.lorrano.terminus.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used for managing processes relative to communication.
 */
public class CommunicationManager {

    private static String TAG = "CommunicationManager";

    /**
     * Inclusive bounds that match the eight cases in getColorCode.
     */
    private static int maxColorId = 8;
    private static int minColorId = 1;

    public static int getRandomColorId() {
        // nextInt(8) returns 0 to 7, and adding 1 gives 1 to 8, so each result has a color in
        // getColorCode.
        return new Random().nextInt((maxColorId - minColorId) + 1) + minColorId;
    }

    /**
     * Return the last content message of a selected communication.
     * @return last entry in navigable map.
     */
    public static Map.Entry<Long, List<CMessage>> getLastNavigableMapEntry(Communication communication) {
        // Callers must supply a communication whose exchanges map is non-null; an empty map yields
        // a null entry.
        return communication.getExchanges().lastEntry();
    }

    /**
     * Get the corresponding color depending on his color ID.
     * @param communication communication.
     * @param context context.
     * @return color value, or 0 for an unknown color ID.
     */
    public static int getColorCode(Communication communication, Context context) {
        int color_code = 0;
        switch (communication.getColorId()) {
            case 1:
                color_code = ContextCompat.getColor(context, R.color.colorIcon_1);
                break;
            case 2:
                color_code = ContextCompat.getColor(context, R.color.colorIcon_2);
                break;
            case 3:
                color_code = ContextCompat.getColor(context, R.color.colorIcon_3);
                break;
            case 4:
                color_code = ContextCompat.getColor(context, R.color.colorIcon_4);
                break;
            case 5:
                color_code = ContextCompat.getColor(context, R.color.colorIcon_5);
                break;
            case 6:
                color_code = ContextCompat.getColor(context, R.color.colorIcon_6);
                break;
            case 7:
                color_code = ContextCompat.getColor(context, R.color.colorIcon_7);
                break;
            case 8:
                color_code = ContextCompat.getColor(context, R.color.colorIcon_8);
                break;
        }
        return color_code;
    }

    public static String getCommunicationContentLastValue(Communication communication) {
        // Walks from the highest-keyed exchange to the last message in its list; an empty map, a
        // null or empty list, or a null message all fall through to an empty string.
        Map.Entry<Long, List<CMessage>> last_navigable_map_content = CommunicationManager.getLastNavigableMapEntry(communication);
        if (last_navigable_map_content != null) {
            List<CMessage> last_communication_content = last_navigable_map_content.getValue();
            if (last_communication_content != null && last_communication_content.size() > 0) {
                CMessage last_communication_content_element = last_communication_content.get(last_communication_content.size() - 1);
                if (last_communication_content_element != null) {
                    return last_communication_content_element.getValue();
                }
            }
        }
        return "";
    }

    public static String getCommunicationContentLastTimestamp(Communication communication) {
        Map.Entry<Long, List<CMessage>> last_navigable_map_content = CommunicationManager.getLastNavigableMapEntry(communication);
        if (last_navigable_map_content != null) {
            List<CMessage> last_communication_content = last_navigable_map_content.getValue();
            if (last_communication_content != null && last_communication_content.size() > 0) {
                CMessage last_communication_content_element = last_communication_content.get(last_communication_content.size() - 1);
                if (last_communication_content_element != null) {
                    Date date = new Date(last_communication_content_element.getTimestamp());
                    Calendar last_date_value = Calendar.getInstance();
                    last_date_value.setTime(date);
                    Date current_date = new Date();
                    // Three label forms: time of day for today, a weekday name within the past
                    // seven days, and day plus month for anything older.
                    if (!DateUtils.isToday(date)) {
                        last_date_value.setTime(current_date);
                        // Adding -7 to DAY_OF_WEEK moves the date back a full week. Example: now
                        // is Friday 15:00, so the cut-off is the previous Friday 15:00.
                        last_date_value.add(Calendar.DAY_OF_WEEK, -7);
                        Date min_7_cur_days = last_date_value.getTime();
                        // Restores the message date so the get calls below read its fields, not
                        // the cut-off's.
                        last_date_value.setTime(date);
                        if (date.before(min_7_cur_days)) {
                            int int_month = last_date_value.get(Calendar.MONTH);
                            // Calendar.MONTH is zero-based: a message from 3 March gives "3 "
                            // followed by what DateUtils.getMonthFromCalendar returns for 2.
                            return last_date_value.get(Calendar.DAY_OF_MONTH) + " " + DateUtils.getMonthFromCalendar(int_month);
                        } else {
                            int int_day = last_date_value.get(Calendar.DAY_OF_WEEK);
                            return DateUtils.getDayFromCalendar(int_day);
                        }
                    } else {
                        return DateUtils.getTimeFromTimeStamp(last_communication_content_element.getTimestamp());
                    }
                }
            }
        }
        return "";
    }

    public static boolean isUnseenExchangeInCommunication(Communication communication) {
        NavigableMap<Long, List<CMessage>> exchanges = communication.getExchanges();
        if (exchanges != null && exchanges.size() > 0) {
            // Returns at the first unseen message in any list; null or empty lists are skipped,
            // and an empty map gives false.
            for (Map.Entry<Long, List<CMessage>> exchange : exchanges.entrySet()) {
                List<CMessage> messageList = exchange.getValue();
                if (messageList != null && messageList.size() > 0) {
                    for (CMessage chatMessage : messageList) {
                        if (!chatMessage.isSeen())
                            return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isFirstCharSpecialChar(Communication communication) {
        // An empty url makes charAt throw StringIndexOutOfBoundsException, so callers need a
        // non-empty url.
        char first_char_address = communication.getUrl().charAt(0);
        // Matches anything that is not an ASCII letter, digit or space, ignoring case. For example
        // "_" or "é" returns true here, while "a" falls through to the numeric test.
        Pattern p = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(String.valueOf(first_char_address));
        boolean b = m.find();
        if (b) {
            return true;
        } else {
            // Digits also count: "7" parses as a double and returns true. A letter, or a space
            // that parses as an empty string, returns false.
            return isNumeric(String.valueOf(first_char_address));
        }
    }

    private static boolean isNumeric(String strNum) {
        try {
            // Only whether parsing succeeds matters; the parsed value is discarded.
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
