/*
 * Compares strings in natural order when type is 0, which is the no-argument default, and in
 * reversed order for any other type.
 */
package com.garlavo.iptv.web.util;

import java.util.Comparator;

public class StringComp implements Comparator<String> {

    private int type;

    public StringComp() {}

    public StringComp(int type) {
        this.type = type;
    }

    @Override
    public int compare(String bean1, String bean2){

        int reti = bean1.compareTo(bean2);
        return (type == 0 ? reti : (0 - reti));
    }
}
