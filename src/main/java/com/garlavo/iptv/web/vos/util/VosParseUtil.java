package com.garlavo.iptv.web.vos.util;

import com.garlavo.iptv.web.util.WebUtil;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * dom4j reading of XML text: null when the text is not XML.
 */
public class VosParseUtil {

    public static Node parseRoot(String xml) {
        try {
            return WebUtil.empty(xml) ? null : DocumentHelper.parseText(xml).getRootElement();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Node> parseXml(String xml, String xpath) {
        Node root = parseRoot(xml);
        return root == null ? null : root.selectNodes(xpath);
    }

    /**
     * Text of the first match, e.g. "@id" gives the attribute's value; "" when nothing matches.
     */
    public static String xpathNode(String xpath, Node node) {
        Node found = (node == null || WebUtil.empty(xpath)) ? null : node.selectSingleNode(xpath);
        return found == null ? "" : WebUtil.unull(found.getText());
    }
}
