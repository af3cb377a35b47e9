/*
 * Computes a table-driven running checksum: the constructor fills a 256-entry lookup table once,
 * each addToCRC call folds bytes in order into a sum that starts at 7, and getCRC returns the
 * current sum.
 */
package com.velmevel.guitartabs.server;

public class CRCMaker {
    int _crc         = 7;
    private int[] _cache = new int[256];
    public CRCMaker(){
	initCache();
    }

    private void initCache(){
	int r;
	int count = _cache.length;
	for (int i=0; i<count; i++){	  
		  r = i<<24;
		    for (int j=0; j<8; j++) {
		      if ((r & 0x80000000) != 0)
		       {
		          r <<= 1;
		           r ^= 0xaf;
		        }
		         else 
		        r <<= 1;
		     }
		    _cache[i] = r & 0xffff;
	}
    }
    
    public void addToCRC(byte[] bytes, int size){
	if (bytes == null) return;
	 if (size <= 0) return;
	 if (size > bytes.length) size = bytes.length;
	
	for (int i=0; i<size; i++){
	    int n = _crc;
	    n = n >> 24;
	    n ^= bytes[i];
	    // Bytes are signed and the shift keeps sign bits, so this mask holds the table index
	    // within 0 to 255.
	    n &= 0xff;
	    _crc =_crc << 8;
	    _crc = _crc ^ _cache[n];
	  
	  }
    }
    
    public int getCRC(){
	return _crc;
    }

}
