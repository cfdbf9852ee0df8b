/*
 * Tracks transfer progress as a CopyStreamListener from Apache Commons Net. It keeps the latest
 * running byte count and the expected total, and turns them into a whole percentage.
 */
package com.garlavo.iptv.web.util;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * file down/upload process
 */
public class TransferProcess implements CopyStreamListener {

    private long _total;
    private long _trans;

    public TransferProcess() {}

    public TransferProcess(long total) {
        if (total > 0) _total = total;
    }

    @Override
    public void bytesTransferred(CopyStreamEvent event){
        bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(),
                event.getStreamSize());
    }

    @Override
    public void bytesTransferred(long trans_total, int trans_step, long total){

        // A positive total from the constructor wins; the stream size reported by an event fills
        // it only when none is set yet.
        if (_total < 1 && total > 0) _total = total;
        if (trans_total > 0) _trans = trans_total;
    }

    /**
     * percent of transfered/total
     */
    public int getPrecent() {
        // Returns 0 while no total is known; 250 of 1000 bytes gives 25.
        return _total < 1 ? 0 : (int)(_trans * 100 / _total);
    }
}
