/*
 * Checks how JSONparser maps JSON objects to ModelDownload and VideoEntry, returning null when a
 * required field is missing. It also checks reading the first model of a JSON file and fetching
 * arrays from the ModelServer. A broken file, a missing file and a missing page all give null
 * rather than an exception.
 */
package de.norrenor.cardboard.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.norrenor.cardboard.ModelServer;
import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.data.VideoEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Under Robolectric, so it shares the other tests' ModelServer on port 8765. */
@RunWith(RobolectricTestRunner.class)
public class JSONparserTest {

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds every model key, with all values written as strings, numbers included.
     */
    private static final String MODEL = "{\"ver\":\"2\",\"name\":\"Gear\",\"subname1\":\"Filling\",\"subname2\":\"Steel\","
            + "\"sizemb\":\"12\",\"sizemodel\":\"3\",\"url\":\"gear.zip\",\"img\":\"gear.png\",\"type\":\"tracer\"}";

    @Test
    public void modelFieldsRequiredAndOptional() throws Exception {
        JSONObject c = new JSONObject(MODEL);
        ModelDownload md = JSONparser.getModelFromJSONObj(c);
        // The joined getters show sizemodel "3" coming back as SizeModel.HIGH, and every other
        // value passed through as written.
        assertEquals("2 Gear Filling Steel 12 HIGH gear.zip gear.png tracer",
                md.getVersion() + " " + md.getName() + " " + md.getSubname1() + " " + md.getSubname2() + " " + md.getSizeMB()
                        + " " + md.getSizemodel() + " " + md.getUrl() + " " + md.getImgUrl() + " " + md.getType());

        // without sizemodel the subnames after it are not read
        c.remove("sizemodel");
        md = JSONparser.getModelFromJSONObj(c);
        // With sizemodel absent the size falls back to LOW. subname1 reads as "" even though
        // "Filling" is still in the object.
        assertEquals(ModelDownload.SizeModel.LOW, md.getSizemodel());
        assertEquals("", md.getSubname1());

        // a required field missing gives no model
        c.remove("img");
        // Removing img gives null rather than a partly filled model.
        assertNull(JSONparser.getModelFromJSONObj(c));
    }

    @Test
    public void videoFieldsGoWhereTheEntryReadsThem() throws Exception {
        JSONObject c = new JSONObject("{\"name\":\"Filling\",\"videoid\":\"fill.mp4\",\"date\":\"2015-04-20\",\"type\":\"mp4\"}");
        VideoEntry v = JSONparser.getVideoFromJSONObj(c);
        // videoid lands in getVideoID and date in getDateadded.
        assertEquals("Filling fill.mp4 mp4 2015-04-20", v.getName() + " " + v.getVideoID() + " " + v.getType() + " " + v.getDateadded());
        c.remove("videoid");
        assertNull(JSONparser.getVideoFromJSONObj(c));
    }

    @Test
    public void readsTheFirstModelOfAFileWithTabsAndNothingFromABrokenOne() throws Exception {
        File file = tmp.newFile("gear.json");
        // A pretty-printed array with newlines and tabs. Its second element lacks the required
        // fields, yet the first model still comes back.
        Files.write(file.toPath(), ("[\n\t" + MODEL + ",\n\t{\"name\":\"second\"}\n]").getBytes("UTF-8"));
        assertEquals("Gear", JSONparser.getSingleModelFromFile(file.getAbsolutePath()).getName());
        // Cut off mid-object, so the file is not valid JSON.
        Files.write(file.toPath(), "[{\"name\":".getBytes("UTF-8"));
        assertNull(JSONparser.getSingleModelFromFile(file.getAbsolutePath()));
        assertNull(JSONparser.getSingleModelFromFile(new File(tmp.getRoot(), "missing.json").getAbsolutePath()));
    }

    @Test
    public void loadsAnArrayFromTheServerAndNullForAMissingPage() throws Exception {
        ModelServer.start();
        // The server's models.json is an array of two models, the first pointing at cube.zip.
        JSONArray models = JSONparser.getJSONFromUrl("http://localhost:8765/models.json");
        assertEquals(2, models.length());
        assertEquals("cube.zip", JSONparser.getModelFromJSONObj(models.getJSONObject(0)).getUrl());
        // A page the server does not have gives null, not an exception.
        assertNull(JSONparser.getJSONFromUrl("http://localhost:8765/missing.json"));
    }
}
