/*
 * Holds a mesh's vertex, color and normal data, decoded from byte arrays of big-endian floats into
 * direct native-order FloatBuffers, along with its parts and bounding box. isOK is true only when
 * all buffers were allocated without running out of memory and every part reports OK. setBounds
 * derives a center, per-axis sizes and a fit scale.
 */
package de.norrenor.cardboard.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

public class TDModel
{
	FloatBuffer vertexBuffer;
    FloatBuffer colorBuffer;
    FloatBuffer normalBuffer;
    
	Vector<Float> v;  
	Vector<Float> vt;
	Vector<Float> vn;
	Vector<Float> vColor;
	
	private boolean bOK=false;
	
	boolean enableDepthTest=true;
    boolean enableCullFace=true;
    Vector<TDModelPart> parts = new Vector<TDModelPart>();
	int vertexCount=0;
	
	/*x,y,z order: min + max*/
	float [] bounds = new float[]{1e20f,1e20f,1e20f,-1e20f,-1e20f,-1e20f};
	float boundMax=-1000;
	float boundMin=1000;
	float boundScale=1.0f;
	float[] boundDim=new float[]{1,1,1};
	float maxDim=1.0f;
	float [] center=new float[]{0.0f , 0.0f ,0.0f};
    
	public TDModel(byte[] bounds, byte[] v, byte [] vColor, byte[] vn, Vector<TDModelPart> parts)
	{
		this.parts=parts;
		setBounds(bounds);
		// Each vertex takes 12 bytes (three 4-byte floats), so 120 bytes give 10 vertices.
		if(v!=null)
			vertexCount = v.length/12;
		
    	try {
			vertexBuffer = buildFloatBuffer(v);
        	colorBuffer = buildFloatBuffer(vColor);
        	normalBuffer = buildFloatBuffer(vn);
        	bOK=true;
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
			}
			catch (Exception e1) {
			}
			bOK=false;
		}
    	   	
		// parts must not be null. A single part that failed its own buffer setup marks the whole
		// model as not OK.
		for(TDModelPart p : parts)
		{
			if(!p.isOK())
			{
				bOK=false;
				break;
			}
		}
	}
	
	public void reset()
	{
		// Buffer.clear only resets position and limit; it does not erase the stored floats.
		parts.clear();
		if(vertexBuffer!=null)
			vertexBuffer.clear();
		if(colorBuffer!=null)
			colorBuffer.clear();
		if(normalBuffer!=null)
			normalBuffer.clear();
	}
	
	
	
	public boolean isOK() {
		return bOK;
	}

	private void calcBounds()
	{
    	for(int i=0;i<bounds.length;i++)
    	{
    		if(bounds[i]>boundMax)
    		{
    			boundMax=bounds[i];
    		}
    		if(bounds[i]<boundMin)
    		{
    			boundMin=bounds[i];
    		}
    	}
    	
    	for(int i=0;i<3;i++)
    	{
    		// Needs at least six floats, min x,y,z then max x,y,z. For min (0,0,0) and max (4,2,2)
    		// this gives center (2,1,1), dims (4,2,2) and boundScale 0.25. maxDim starts at 1, so
    		// boundScale never exceeds 1.
    		center[i]=0.5f*(bounds[i]+bounds[i+3]);
    		boundDim[i]=this.bounds[i+3]-this.bounds[i];
    		if(maxDim<boundDim[i])
    			maxDim=boundDim[i];
    	}
    	boundScale=1.0f/maxDim;
	}
	
	public void setBounds(byte[] arrayIn)
	{
		if(arrayIn!=null)
    	{
			ByteBuffer bb = ByteBuffer.wrap(arrayIn);
	        bb.rewind();
	        FloatBuffer fb = bb.asFloatBuffer();
	
	        float fArray[] = new float[fb.limit()];
	        fb.get( fArray );
	        
	        this.bounds=fArray;
	    	calcBounds();
    	}
	}
	
	/**
	 * 
	 * @param arrayIn byte array of float values
	 * @return FloatBuffer which encapsulates arrayIn. If arrayIn ==null than return null
	 */
	public FloatBuffer buildFloatBuffer(byte[] arrayIn) throws OutOfMemoryError
	{
		FloatBuffer retFB=null;
		if(arrayIn==null)
			return null;
		
		// ByteBuffer.wrap reads big-endian, and trailing bytes short of a full float are dropped,
		// so 10 bytes give two floats. The copy goes into direct native-order memory, and position
		// 0 makes readers start at the first float.
		ByteBuffer bb = ByteBuffer.wrap(arrayIn);
        bb.rewind();
        FloatBuffer fb = bb.asFloatBuffer();

        float fArray[] = new float[fb.limit()];
        fb.get( fArray );
        
		ByteBuffer vBuf = ByteBuffer.allocateDirect(fArray.length*4);
	    vBuf.order(ByteOrder.nativeOrder()); 
	    retFB = vBuf.asFloatBuffer();
	    retFB.put(fArray);   
	    retFB.position(0);
	    
		return retFB;
	}
}
