package model;

import java.util.List;

/**
 * Stand-in for the vendor push SDK's list helper: the values of a list as one parameter string,
 * joined by ",".
 */
public class ListConverter {

    public static String listToString(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object value : list) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
