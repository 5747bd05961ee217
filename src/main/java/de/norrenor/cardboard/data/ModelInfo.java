package de.norrenor.cardboard.data;

import android.graphics.Bitmap;

import java.io.File;

/**
 * One row of the model list: a model folder in the simulations folder, or a built-in model
 * (empty dirPath).
 */
public class ModelInfo {

    private String name;
    private String subname1;
    private String subname2;
    private Bitmap img;
    private boolean deleteable;
    private ModelDownload.SizeModel sizemodel;
    private String dirPath;

    public ModelInfo(String name, String subname1, String subname2, Bitmap img, boolean deleteable,
            ModelDownload.SizeModel sizemodel, String dirPath) {
        this.name = name;
        this.subname1 = subname1;
        this.subname2 = subname2;
        this.img = img;
        this.deleteable = deleteable;
        this.sizemodel = sizemodel;
        this.dirPath = dirPath;
    }

    public ModelInfo(String name, String subname1, String subname2, Bitmap img, boolean deleteable,
            int sizemodel, String dirPath) {
        this(name, subname1, subname2, img, deleteable, ModelDownload.SizeModel.fromInt(sizemodel), dirPath);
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

    public Bitmap getImg() {
        return img;
    }

    public boolean isDeleteable() {
        return deleteable;
    }

    public ModelDownload.SizeModel getSizemodel() {
        return sizemodel;
    }

    public String getDirPath() {
        return dirPath;
    }

    /**
     * A folder model's folder name; for a built-in model, name and first subname without spaces,
     * the form MsCardboardActivity.selectModels matches the built-in models by.
     */
    public String getFolderName() {
        if (dirPath != null && !dirPath.isEmpty()) {
            return new File(dirPath).getName();
        }
        return (name + subname1).replaceAll(" ", "");
    }
}
