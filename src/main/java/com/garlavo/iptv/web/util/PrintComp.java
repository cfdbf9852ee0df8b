/*
 * Orders PrintLine entries by ascending start time, breaking ties by comparing their uuid strings.
 */
package com.garlavo.iptv.web.util;

import java.util.Comparator;

class PrintComp implements Comparator<PrintLine> {

    @Override
    public int compare(PrintLine bean1, PrintLine bean2){

        long ret = bean1.getStart() - bean2.getStart();
        return ret == 0 ? bean1.getUuid().compareTo(bean2.getUuid()) : (ret > 0 ? 1 : -1);
    }
}
