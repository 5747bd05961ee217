/*
 * Loads a numbered series of model frames, plus an optional x-ray body, into TDModel objects and
 * hands them out as an animation. initModel, reached through startReadingAnimation or
 * LoadModelThread, turns an MsModel's start, end and step into zero-padded file names, reads each
 * frame through readModel, and records the smallest bound scale and a reference center.
 * getNextModel then walks the list back and forth, or forward with a wrap, and reset empties the
 * list and drops the body.
 */
package de.norrenor.cardboard.gl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

public class ModelReader {
    private MsModel model = null;
    
    private MsCardboardActivity activity;

    private ArrayList<TDModel> listModels = new ArrayList<TDModel>();
    private TDModel xrayBody = null;
    private float xrayBodyOffset[] = {0f,0f,0f};
    
    private boolean bModelLoaded = false;
    private boolean bReading = false;
    private boolean playFwd = true;
    private boolean bAllowPlayBwd = true;
    /**
     * Index of the frame last returned; it starts at 0, so the first getNextModel call returns
     * frame 1.
     */
    private int modelCounter = 0;
    
    /**
     * Starts at 1 and only shrinks: the minimum of the loaded frames' boundScale values, never
     * above 1.
     */
    private float scaleGlobal = 1f;
    private float centerGlobal[] = {0f,0f,0f};
    
    private boolean hasXrayBody = false;
    private boolean hasFaces = false;
   

    public ModelReader(MsCardboardActivity mainActivity, MsModel model) {
        this.activity = mainActivity;
        this.model = model;
    }

    public void reset() {
        for (int i = 0; i < listModels.size(); i++) {
            TDModel m = listModels.get(i);
            m.reset();
        }
        listModels.clear();
        if (xrayBody != null) {
            xrayBody.reset();
            xrayBody = null;
        }
    }

    /**
     * Returns null for a null stream. A general stream is read in 1024-byte chunks until read
     * returns -1. The stream is closed after reading.
     */
    private static byte[] readBytes(InputStream is) throws IOException,
            OutOfMemoryError {
        byte[] buf = null;

        if (is != null) {
            int size = 1024;

            if (!(is instanceof ByteArrayInputStream)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                buf = new byte[size];
                while (true) {
                    int len = is.read(buf, 0, size);
                    if (len == -1) {
                        break;
                    }
                    bos.write(buf, 0, len);
                }
                buf = bos.toByteArray();
            } else {
                // For a ByteArrayInputStream, available() is the count of unread bytes, so one
                // read fills the buffer.
                size = is.available();
                buf = new byte[size];
                is.read(buf, 0, size);
            }
            is.close();
        }

        return buf;
    }

    public void startReadingAnimation() {
        bReading = true;
        initModel(model);
    }

    public boolean isLoaded() {
        return bModelLoaded;
    }

    public boolean isReading() {
        return bReading;
    }
    

    /**
     * Returns null while nothing is loaded. Example with 3 frames and play back allowed: indices
     * 1, 2, 1, 0, 1, 2, ..., since reaching index 2 flips to backward and reaching 0 flips
     * forward; without play back the result is 1, 2, 0, 1, 2, 0.
     */
    public TDModel getNextModel() {
        TDModel model = null;

        if (!listModels.isEmpty() && isLoaded()) {
            if (playFwd) {
                modelCounter++;
                if (modelCounter >= listModels.size() - 1) {
                    playFwd = false;
                }
            } else if (bAllowPlayBwd) {
                modelCounter--;
                if (modelCounter <= 0) {
                    playFwd = true;
                }
            }else {
                modelCounter = 0;
                playFwd = true;
            }

            // a single frame: the counter runs 1, 0, 1, ... over the one index 0
            model = listModels.get(Math.min(modelCounter, listModels.size() - 1));
        }
        return model;
    }

    public TDModel getMainModel() {
        return listModels.isEmpty() ? null : listModels.get(0);
    }

    public TDModel getXrayBodyModel() {
        return xrayBody;
    }
    
    public float[] getXrayBodyOffset(){
        return xrayBodyOffset;
    }

    public void initModel(MsModel model) {
        TDModel m = null;

        try {
        	System.gc();
        }catch (Exception e){
        }
        
        this.hasFaces = model.hasFaces;

        // Is XRay Body model available? create it
        hasXrayBody = !model.xrayFile.isEmpty();
        this.bAllowPlayBwd = model.playFwdAndBwd;

        if (hasXrayBody) {
            // Read as a first frame with faces, so the body gets its own vertices, bounds,
            // normals, faces and colors regardless of the frame settings.
            xrayBody = readModel(model.xrayFile, model.fromSDcard, true, true);
            hasXrayBody = xrayBody != null && xrayBody.isOK();
            xrayBodyOffset = model.offset;
        }

        ArrayList<Integer> toLoad = new ArrayList<>();
        // Frame indices run from start up to end exclusive. Example: start 20, end 109, step 4
        // gives 20, 24, ..., 108, which is 23 frames.
        for (int i=model.start;i<model.end; i += model.step){
            toLoad.add(i);
        }

        for (int n=0;n<toLoad.size(); n++) {
            String addZero = "";
            int res = toLoad.get(n);

            // Pads each index to the digit count of end. Example: end 109 gives 2; index 20
            // subtracts 1, leaving one zero and the suffix _020; index 0 keeps both zeros, giving
            // _000; index 108 gets none.
            int countZeros = (int) Math.floor(Math.log10(model.end));
    	    if (res > 0) countZeros -= (int) Math.floor(Math.log10(res));
    	    
    	    for (int i = 0; i < countZeros; i++) addZero += "0";

            String fileName = model.fileName + "_" + addZero + res;

            // When frames have faces, only the first position is read with geometry; later frames
            // carry colors only.
            m = readModel(fileName, model.fromSDcard, n==0, hasFaces);

            if (m != null && m.isOK()) {
                if (m.boundScale < scaleGlobal) scaleGlobal = m.boundScale;

                // With faces, the center comes from the first frame, the only one read with
                // geometry; without faces, the last frame sets it.
                if ((hasFaces && n == 0) ||
                        (!hasFaces && n == toLoad.size()-1)){
                    for (int c=0;c<3;c++) {
                        centerGlobal[c] = m.center[c];
                    }
                }

                // Frames that fail to read are skipped, so list positions can differ from
                // positions in toLoad.
                listModels.add(m);

                m.enableDepthTest = model.hasFaces;
                m.enableCullFace = model.hasFaces;
            }
        }
        bModelLoaded = true;
        bReading = false;
    }
    
    public boolean isHasXrayBody(){
        return hasXrayBody;
    }

    public boolean hasFaces(){
        return hasFaces;
    }

    /**
     * Always reads _vColor. With hasFaces false each call also reads _v and _bounds; with hasFaces
     * true only a first call reads those plus _vn, _vFaces and _vnP. Returns null on IOException
     * or OutOfMemoryError.
     */
    public TDModel readModel(String path, boolean fromSDcard, boolean first,boolean hasFaces) {
        byte[] boundsBytes = null;
        byte[] vBytes = null;
        byte[] vnBytes = null;
        TDModel m = null;
        try {
            byte faceBytes[] = null;
            byte vnPBytes[] = null;
            String inFile = "";
            boolean everyModelNew = !hasFaces;
            if (everyModelNew || first) {
                inFile = path + "_v";
                vBytes = readBytes(activity.getInputStream(inFile, fromSDcard));
                inFile = path + "_bounds";
                boundsBytes = readBytes(activity.getInputStream(inFile, fromSDcard));
                if (hasFaces) {
                    inFile = path + "_vn";
                    vnBytes = readBytes(activity.getInputStream(inFile, fromSDcard));

                    inFile = path + "_vFaces";
                    faceBytes = readBytes(activity.getInputStream(inFile, fromSDcard));

                    inFile = path + "_vnP";
                    vnPBytes = readBytes(activity.getInputStream(inFile, fromSDcard));
                }
            }
            inFile = path + "_vColor";
            byte[] vColorsBytes = readBytes(activity.getInputStream(inFile, fromSDcard));
            
            Vector<TDModelPart> parts = new Vector<TDModelPart>();
            // A single part holding faceBytes and vnPBytes, both null unless geometry with faces
            // was read.
            parts.add(new TDModelPart(faceBytes, null, vnPBytes, null));

            m = new TDModel(boundsBytes, vBytes, vColorsBytes, vnBytes, parts);
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
            try {
                System.gc();
            } catch (Exception e2) {
            }
            m = null;
        }
        return m;
    }

    public float getScaleGlobal() {
        return scaleGlobal;
    }
    
    public float[] getCenterGlobal() {
        return centerGlobal;
    }
    
    
    /**
     * Runs initModel for the constructor's model on its own thread; unlike startReadingAnimation
     * it does not set bReading.
     */
    class LoadModelThread extends Thread {
        public LoadModelThread() {
            setName("LoadModelThread");
        }
        
        @Override
        public void run() {
            initModel(ModelReader.this.model);
        }
    };

}
