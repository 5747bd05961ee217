package de.norrenor.cardboard.data;

/**
 * One model as the server's model list (or a model folder's .json) describes it.
 */
public class ModelDownload {

    /**
     * Weight class of a model: sizemodel 2 is MID, 3 is HIGH, anything else LOW.
     */
    public enum SizeModel {
        LOW,
        MID,
        HIGH;

        public static SizeModel fromInt(int sizemodel) {
            switch (sizemodel) {
                case 2:
                    return MID;
                case 3:
                    return HIGH;
                default:
                    return LOW;
            }
        }
    }

    private String version;
    private String name;
    private String subname1;
    private String subname2;
    private String url;
    private String imgUrl;
    private int sizeMB;
    private String type;
    private SizeModel sizemodel;

    public ModelDownload(String version, String name, String subname1, String subname2, String url,
            String imgUrl, int sizeMB, String type, int sizemodel) {
        this.version = version;
        this.name = name;
        this.subname1 = subname1;
        this.subname2 = subname2;
        this.url = url;
        this.imgUrl = imgUrl;
        this.sizeMB = sizeMB;
        this.type = type;
        this.sizemodel = SizeModel.fromInt(sizemodel);
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getSubname1() {
        return subname1;
    }

    public String getSubname2() {
        return subname2;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getSizeMB() {
        return sizeMB;
    }

    public String getSizeMBString() {
        return sizeMB + " MB";
    }

    public String getType() {
        return type;
    }

    public SizeModel getSizemodel() {
        return sizemodel;
    }

    /**
     * The zip's file name, the last part of the url: ".../zip/gear.zip" gives "gear.zip".
     */
    public String getFilename() {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * The model's folder, the zip's name without ".zip": "gear.zip" gives "gear".
     */
    public String getFolderName() {
        String filename = getFilename();
        return filename.endsWith(".zip") ? filename.substring(0, filename.length() - 4) : filename;
    }

    /**
     * True when the type names tracer data (a folder with body/ and tracer/).
     */
    public boolean isTacer() {
        return type != null && type.toLowerCase().contains("tracer");
    }
}
