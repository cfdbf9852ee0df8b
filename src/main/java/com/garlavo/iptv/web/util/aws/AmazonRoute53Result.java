/*
 * Accumulates DNS record values for one record name and renders them as a log line, as
 * "TYPE:name->value" strings, or as alias XML tags.
 */
package com.garlavo.iptv.web.util.aws;

import com.garlavo.iptv.web.util.WebUtil;
import com.garlavo.iptv.web.util.XmlOutput4j;

import java.util.ArrayList;
import java.util.List;

public class AmazonRoute53Result {

    private String name;
    private String error;
    /**
     * Holds distinct "TYPE:value" strings in the order they were first added.
     */
    private List<String> list;

    public AmazonRoute53Result(String name) {
        this.name = name;
        list = new ArrayList<String>();
    }

    /**
     * Empty values are dropped, an empty type becomes CNAME, and exact duplicates are ignored.
     */
    public void add(String type, String val) {
        if (WebUtil.empty(val)) {
            return;
        }

        String str = (WebUtil.empty(type) ? "CNAME" : type) + ":" + val;
        if (!list.contains(str)) {
            list.add(str);
        }
    }

    /**
     * For name "n", no error and one entry "CNAME:x", the text is "alias|n|target|CNAME:x".
     */
    public String toText() {
        String text = "alias|" + name + (WebUtil.empty(error) ? "" : "|" + error) + "|target";
        for (String str : list) {
            text += "|" + str;
        }
        return text;
    }

    /**
     * Puts the name back between type and value, so "CNAME:x" with name "n" becomes "CNAME:n->x".
     */
    public List<String> output() {
        List<String> ret = new ArrayList<String>();
        int pos;
        for (String str : list) {
            pos = str.indexOf(":");
            ret.add(pos == -1 ? "" : str.substring(0, pos + 1) + name + "->" + str.substring(pos + 1));
        }
        return ret;
    }

    public void output(XmlOutput4j xop) {
        int pos;
        for (String str : list) {
            pos = str.indexOf(":");
            xop.appendTag0(false, "alias", pos == -1 ? "" : str.substring(0, pos + 1) + name + "->"
                    + str.substring(pos + 1), null, null);
        }
    }

    // ================================ GETTER/SETTER ================================
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
