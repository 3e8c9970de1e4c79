package chat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ChatUtils {
    /**
     * Accepts epoch seconds, optionally followed by an extension after the first dot. Only the
     * local hour and minute are kept: formatting to "HH:mm" and parsing back gives 1970-01-01 at
     * that time. A null or non-numeric input returns the current time.
     */
    public static Date toDisplayTime(String strEpochSecond) {
        String key = stripExtension(strEpochSecond);
        if (key != null) {
            try {
                long epochSecond = Long.parseLong(key);
                // Converts seconds to milliseconds, so 1700000000 becomes 1700000000000.
                epochSecond *= 1000;

                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                String timeText = timeFormat.format(epochSecond);

                return timeFormat.parse(timeText);
            } catch(NumberFormatException e) {
                Log.e("error", e.getMessage());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return new Date();
    }

    private static String stripExtension(String str) {
        if (str != null) {
            // An input made only of dots splits to an empty array, so the input is returned
            // unchanged.
            String[] arr = str.split("\\.");
            if(arr != null && arr.length >= 1) {
                return arr[0];
            }
        }

        return str;
    }

    public static String getChatMessageId(String topic) {
        if (topic != null) {
            final String[] split = topic.split("/");
            // Topics have the form "chat/<room>/<id>"; index 1 is the room and index 2 is the id.
            // A null or non-chat topic gives "".
            if (split[0].equals("chat")) {
                return split[2];
            }
        }

        return "";
    }

    public static String getChatRoomId(String topic) {
        if (topic != null) {
            final String[] split = topic.split("/");
            if (split[0].equals("chat")) {
                return split[1];
            }

        }

        return "";
    }

    public static void removeTempFile(Context context) {
        final String filesDir = context.getFilesDir().toString();
        final File tempFile = new File(filesDir, "temp" + ".jpg");

        if (tempFile.exists()) {
            if (tempFile.delete())
                Log.d("REMOVE_FILE", "removeTempFile, ok");
            else
                Log.d("REMOVE_FILE", "removeTempFile, failed");
        }
    }

    public static String joinWithComma(List<String> list) {
        StringBuilder joined = new StringBuilder();
        // An empty list returns "" before the trailing-comma removal below, which would otherwise
        // have no comma to find.
        if(list.isEmpty()) return "";

        for (String item: list) {
            joined.append(item).append(",");
        }

        int lastComma = joined.lastIndexOf(",");
        // Drops the final separator, so ["a","b"] gives "a,b".
        joined.deleteCharAt(lastComma);

        return joined.toString();
    }

    public static ArrayList splitCommaList(String list) {
        ArrayList arrayList = new ArrayList();
        // The list must not be null. Empty pieces are skipped, so "a,,b," gives [a, b].
        String[] split = list.split(",");

        for (String item : split) {
            if(!item.isEmpty())
                arrayList.add(item);
        }

        return arrayList;
    }
}
