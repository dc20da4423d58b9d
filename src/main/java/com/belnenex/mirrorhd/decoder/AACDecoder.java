/*
 * Wraps a native decoder handle, which finalization passes to uninitdecoder before the superclass
 * finalizer runs.
 */
package com.belnenex.mirrorhd.decoder;

public class AACDecoder {

    //Native层解码器的handle
    private int nativeHandle = 0;

    public int decode(byte[] in_Bytes, int in_Len, byte[] out_Bytes)
    {
        // Returns 0 without reading in_Bytes or writing out_Bytes.
        return 0;
    }

    private native int uninitdecoder(int handle);


    //当GC堆中没有引用时，垃圾回收器调用finalize()方法，该方法通过调用uninitdecoder(nativeHandle);
    //释放Native层解码器
    @Override
    public void finalize() throws Throwable {
        try {
            uninitdecoder(nativeHandle);
        }
        catch (Exception e){}
        // Still runs if uninitdecoder throws an Exception, because that is caught and ignored.
        super.finalize();
    }

}
