package com.belrilix.biddrivers.model;

import com.parse.ParseFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Builds Parse files from local files.
 */
public class FileModel {

    /**
     * An unsaved ParseFile named fileName holding the bytes of filePath; null if it cannot be read.
     */
    public static ParseFile createParseFile(String fileName, String filePath) {
        File file = new File(filePath);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
        return new ParseFile(fileName, data);
    }
}
