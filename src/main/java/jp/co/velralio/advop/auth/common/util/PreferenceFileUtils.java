/*
 * Keeps single-line text values in files. readValueFromFile returns the first line of a file, or
 * an empty string when the file is empty or cannot be read. writeValueToFile reads the current
 * value first and rewrites the file only when the new value differs, so storing an unchanged value
 * causes no write. I/O errors are logged and never thrown to the caller.
 */
package jp.co.velralio.advop.auth.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;

public class PreferenceFileUtils {

    public static final String DATA_DIR_PATH = "/data/ricoh/auth";

    private static final String TAG = "Auth:PreUti";

    /**
     * Only the first line is returned, without its line break. Any IOException, including
     * FileNotFoundException for a missing file, leaves the result empty, so callers cannot tell an
     * empty file from a failed read.
     */
    public static String readValueFromFile(String path) {

        String readValue = "";

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(new File(path)));
            String line = reader.readLine();
            // readLine returns null for an empty file, which is turned into an empty string so the
            // result is never null.
            readValue = line == null ? "" : line;
        } catch (IOException e) {
            Log.w(TAG, "readValueFromFile.reader.readLine " + e.getClass().getSimpleName());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(TAG, "readValueFromFile.reader.close " + e.getClass().getSimpleName());
                }
            }
        }

        return readValue;
    }

    public static void writeValueToFile(String filePath, String value) {

        String current = readValueFromFile(filePath);
        DebugLogger.outputDebugLog(TAG,
                "file[" + filePath + "] current[" + current + "] value[" + value + "]");
        // current always holds a string here. For example, a current value of "1" and a new value
        // of "1" skip the write entirely.
        if (current == null || !current.equals(value)) {
            Log.d(TAG, "update file[" + filePath + "] value[" + value + "]");

            BufferedWriter writer = null;
            try {
                File file = new File(filePath);
                // FileWriter is opened without append, so the file is truncated and then holds
                // exactly value with no trailing newline, which readValueFromFile later returns as
                // its first line.
                writer = new BufferedWriter(new FileWriter(file));
                writer.write(value);
            } catch (IOException e) {
                Log.w(TAG, "writeValueToFile.writer.write " + e.getClass().getSimpleName());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Log.w(TAG, "writeValueToFile.writer.close " + e.getClass().getSimpleName());
                    }
                }
            }
        }
    }
}
