/*
 * Holds one mesh part: its Material plus face and normal-pointer indices, decoded from big-endian
 * int byte arrays into direct native-order IntBuffers. Only the byte-array constructor builds
 * buffers and sets bOK. The Vector constructor just stores its lists, so such a part reports not
 * OK, and TDModel then treats the whole model as not OK.
 */
package de.norrenor.cardboard.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Vector;

public class TDModelPart
{
	IntBuffer vnpBuffer;
	int[] vnParray;
	IntBuffer faceBuffer;
	int[] faceArray;
	
	private boolean bOK;
	
	Vector<Integer> faces = new Vector<Integer>();  
	Vector<Integer> vtPointer = new Vector<Integer>();
	Vector<Integer> vnPointer = new Vector<Integer>();
	
	Material material;
	
	public TDModelPart(Vector<Integer> faces, Vector<Integer> vtPointer, Vector<Integer> vnPointer,Material material)
	{
		this.faces=faces;
		this.vnPointer=vnPointer;
		this.vtPointer=vtPointer;
		this.material=material;
	}
	
	public TDModelPart(byte[] faces, Vector<Integer> vtPointer, byte[] vnPbytes, Material material)
	{
		this.vtPointer=vtPointer;
		this.material=material;
		// Each set step must run before its build step, which copies the decoded array. A null
		// byte array leaves both the array and the buffer null. An OutOfMemoryError at any step
		// marks the part as not OK.
		try {
			setFaceBuffer(faces);
			buildFaceBuffer();
			setVnpBytes(vnPbytes);
			buildVnpBuffer();
			bOK=true;
		}
		catch (OutOfMemoryError e) {
			try {
				System.gc();
			} catch (Exception e1) {
				
			}
			bOK=false;
		}
	}
	
	public boolean isOK() {
		return bOK;
	}

	private void buildVnpBuffer()
	{
		if(vnParray!=null)
		{
			ByteBuffer vBuf = ByteBuffer.allocateDirect(vnParray.length*4);
		    vBuf.order(ByteOrder.nativeOrder()); 
		    vnpBuffer = vBuf.asIntBuffer();
		    vnpBuffer.put(vnParray);   
		    vnpBuffer.position(0);
		}
	}
	
	private void setVnpBytes(byte[] arrayIn)
	{
		if(arrayIn!=null)
    	{
			ByteBuffer bb = ByteBuffer.wrap(arrayIn);
	        bb.rewind();
	        // Trailing bytes short of a full 4-byte int are dropped, so 10 bytes give two ints.
	        IntBuffer fb = bb.asIntBuffer();
	
	        this.vnParray = new int[fb.limit()];
	        fb.get( vnParray );
	           
    	}
	}
	
	public void buildFaceBuffer()
	{
		if(faceArray!=null)
		{
			// Uses four bytes per int in native order, rewound to 0 so readers start at the first
			// index.
			ByteBuffer vBuf = ByteBuffer.allocateDirect(faceArray.length*4);
		    vBuf.order(ByteOrder.nativeOrder()); 
		    faceBuffer = vBuf.asIntBuffer();
		    faceBuffer.put(faceArray);   
		    faceBuffer.position(0);
		}
	}
	
	public void setFaceBuffer(byte[] arrayIn)
	{
		if(arrayIn!=null)
    	{
			ByteBuffer bb = ByteBuffer.wrap(arrayIn);
	        bb.rewind();
	        IntBuffer fb = bb.asIntBuffer();
	
	        this.faceArray = new int[fb.limit()];
	        fb.get( faceArray );
	           
    	}
	}
	
	@Override
	public String toString()
	{
		String str=new String();
		if(material!=null)
		{
			str+="Material name:" + material.getName();
		}
		else
		{
			str+="Material not defined!";
		}
		// Either may be null: the byte constructor takes a null vtPointer from ModelReader.
		str+="\nNumber of faces:"+getFacesCount();
		str+="\nNumber of vtPointers:"+(vtPointer==null ? 0 : vtPointer.size());
		
		
		return str;
	}

	public IntBuffer getFaceBuffer() {
		return faceBuffer;
	}

	/**
	 * 
	 * @return the number of entries in the face array, 0 if there is none
	 */
	public int getFacesCount() {
		return faceArray==null ? 0 : faceArray.length;
	}

	public Material getMaterial() {
		return material;
	}
}
