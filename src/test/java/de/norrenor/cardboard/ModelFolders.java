/*
 * Creates one model folder under parent and returns it; the JSON file inside is named after the
 * folder and holds a single entry, built by joining strings.
 */
package de.norrenor.cardboard;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Model folders as the model list reads them: a folder with its .json.
 */
public final class ModelFolders {

    public static File write(File parent, String folder, String name, int sizemodel) throws IOException {
        File dir = new File(parent, folder);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, folder + ".json"))) {
            // The url and img fields come from the folder name, so folder "m1" gives "m1.zip" and
            // "m1.png"; subname1, subname2, sizemb, ver and type are the same in every entry.
            w.write("[{\"ver\":\"1\",\"name\":\"" + name + "\",\"subname1\":\"Sub\",\"subname2\":\"\",\"sizemb\":\"2\","
                    + "\"sizemodel\":\"" + sizemodel + "\",\"url\":\"" + folder + ".zip\",\"img\":\"" + folder + ".png\",\"type\":\"faces\"}]");
        }
        return dir;
    }
}
