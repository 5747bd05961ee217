package de.norrenor.cardboard.gl;

/**
 * Class for each model to processed.
 */
public class MsModel {

    /**
     * Index of the first model in the list.
     */
    int start = 0;

    /**
     * Upper bound (exclusive) of the model indices.
     */
    int end = 1;

    /**
     * Index adding value, mainly just 1. Only if step is high, every n models will be step in.
     */
    int step = 1;

    /**
     * True if model has faces
     */
    boolean hasFaces = true;

    /**
     * True if model has to be read from SD Card
     */
    boolean fromSDcard = false;

    /**
     * Play forward and backward
     */
    boolean playFwdAndBwd = true;

    /**
     * The path to the folder with all model related files.
     */
    String path;

    /**
     * The file name with all model related files.
     * The name must be equal for all models. Must contains only the name without extension.
     */
    String fileName = "";

    /**
     * Xray body file name. Must contains only the name without extension.
     */
    String xrayFile = "";

    /**
     * The offset value to adjust the xray body.
     */
    float offset[] = {0f,0f,0f};

    /**
     * Class for each model to processed
     * @param start Index of the first model in the list.
     * @param end Upper bound (exclusive) of the model indices.
     * @param step Index adding value, mainly just 1.
     *             Only if step is high, every n models will be step in.
     * @param hasFaces True if model has faces
     * @param fromSD True if model has to be read from SD Card
     */
    public MsModel(String path,
            String assetFileName,
            String assetXrayFile,
            boolean fromSD,
            int start,
            int end,
            int step,
            boolean hasFaces,
            boolean playFwdAndBwd){
        // fileName is a prefix: ModelReader appends "_", a zero-padded index and a file suffix. An
        // empty xrayFile means no xray body.
        this.path = path;
        this.fileName = assetFileName;
        this.xrayFile = assetXrayFile;
        this.fromSDcard = fromSD;
        this.start = start;
        this.end = end;
        this.step = step;
        this.hasFaces = hasFaces;
        this.playFwdAndBwd = playFwdAndBwd;
    }

    /**
     * Same as the first constructor, plus an offset applied to the xray body.
     */
    public MsModel(String path,
                   String assetFileName,
                   String assetXrayFile,
                   boolean fromSD,
                   int start,
                   int end,
                   int step,
                   boolean hasFaces,
                   float[] offset,
                   boolean playFwdAndBwd){
        // The first constructor leaves offset at {0,0,0}.
        this(path, assetFileName, assetXrayFile, fromSD, start, end, step, hasFaces,playFwdAndBwd);
        // The array is stored, not copied, so later changes to it show through
        // ModelReader.getXrayBodyOffset.
        this.offset = offset;
    }
}
