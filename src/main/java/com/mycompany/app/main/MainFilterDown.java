/*
 * Fetches one filter list over HTTP into a file. It reports success only for a 200 response with a
 * non-empty body, and deletes the file on any other outcome.
 */
package com.mycompany.app.main;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one filter list to its local file.
 */
public class MainFilterDown {
    /**
     * The owner argument is not stored.
     */
    public MainFilterDown(Object owner) {
    }

    /**
     * Saves the body of an HTTP GET for url, redirects followed, to filePath. Returns true only
     * when a non-empty file was saved; on any failure no file is left.
     */
    public boolean download(Context context, String url, String filePath) {
        File file = new File(filePath);
        boolean result = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            // Any final status other than 200, such as 404, leaves result false, so the file is
            // deleted below.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File dir = file.getParentFile();
                if (dir != null) {
                    // Creates the filter directory on the first download. If that fails, the error
                    // shows up as the FileOutputStream exception.
                    dir.mkdirs();
                }
                try (InputStream inputStream = connection.getInputStream();
                     OutputStream outputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                }
                // A 200 response with an empty body, such as the test server's empty list, counts
                // as failure.
                result = file.length() > 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after both success and an exception, because the catch above swallows every
        // error.
        if (connection != null) {
            connection.disconnect();
        }
        // This also removes a partial file left behind when reading stopped midway.
        if (!result) {
            file.delete();
        }
        return result;
    }
}
