/*
 * Keeps an in-memory log in one static StringBuilder. Each entry is prefixed E:, I: or Ex: by
 * severity and followed by a pipe. When the buffer's UTF-8 size has reached the limit before an
 * append, the buffer is cleared and the new entry starts a fresh log, so getLog returns only the
 * entries since the last reset.
 */
package in.sydavel.android.util;

import java.io.UnsupportedEncodingException;

public class Logger {

    private static final String LOG_TAG = "Logger";
    private static final boolean DEBUG = false;

    private static Logger instance = null;
    public static StringBuilder stringBuilder;
    private final int MAX_SIZE_IN_BYTES = 100000; //100 kb

    private Logger() {
        stringBuilder = new StringBuilder();
    }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void saveError(String msg) {
        writeToLog("E:" + msg);
    }

    public void saveInfo(String msg) {
        writeToLog("I:" + msg);
    }

    public void saveException(String msg) {
        writeToLog("Ex:" + msg);
    }


    private void writeToLog(String msg) {
        try {

            // The size is measured before appending, so the last entry can push the buffer past
            // MAX_SIZE_IN_BYTES. Each write encodes the whole buffer, so its cost grows with the
            // log size.
            if (String.valueOf(stringBuilder).getBytes("UTF-8").length < MAX_SIZE_IN_BYTES) {
                stringBuilder.append(msg);
                stringBuilder.append("|");
            }
            else {
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append(msg);
                stringBuilder.append("|");
            }

        } catch (UnsupportedEncodingException e) {
            //nothing
        } catch (Exception e) {
            //nothing
        }
    }


    public String getLog() {
        String text = "";
        // stringBuilder is static and is created only by the constructor, so it stays null until
        // getInstance has run.
        if (stringBuilder != null) {
            text = stringBuilder.toString();
        }
        return text;
    }

    public StringBuilder getStringBuilder() {
        return stringBuilder;
    }
}
