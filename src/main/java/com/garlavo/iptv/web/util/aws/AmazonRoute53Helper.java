/*
 * Writes and reads DNS records in a Route 53 hosted zone. The batch cnames parses
 * "TYPE:name->value" strings into CREATE or DELETE changes and sends them in one request,
 * returning "" on success or an error text. The single-name cnames and cnames0 list up to ten
 * record sets starting at a name and collect their values into AmazonRoute53Result objects, whose
 * output produces the same "TYPE:name->value" form that the batch method accepts.
 */
package com.garlavo.iptv.web.util.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.route53.AmazonRoute53Client;
import com.amazonaws.services.route53.model.Change;
import com.amazonaws.services.route53.model.ChangeAction;
import com.amazonaws.services.route53.model.ChangeBatch;
import com.amazonaws.services.route53.model.ChangeResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ListResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ListResourceRecordSetsResult;
import com.amazonaws.services.route53.model.ResourceRecord;
import com.amazonaws.services.route53.model.ResourceRecordSet;
import com.garlavo.iptv.web.util.WebUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AmazonRoute53Helper {
    private static Log _logger = LogFactory.getLog("web.AmazonRoute53Helper");

    /**
     * Each pair is "TYPE:name->value" or "name->value"; for example "a:b->c" gives type "a", name
     * "b" and value "c", while "b->c" gives a CNAME. Pairs that are empty, lack "->" or start with
     * it are skipped. All changes go in one batch with a TTL of 300 seconds.
     */
    public static String cnames(int retry, boolean delete, String hostedZone, String[] pairs, AmazonRoute53Client route53) {
        if (!WebUtil.empty(hostedZone) && pairs != null && pairs.length >= 1 && route53 != null) {
            List<Change> changes = new ArrayList<Change>();
            int pos1, pos2;
            for (String str : pairs) {
                if (!WebUtil.empty(str)) {
                    pos1 = str.indexOf(":");
                    pos2 = str.indexOf("->");
                    if (pos2 < 1) {
                        // ignore
                    } else {
                        Change change = new Change();
                        change.setAction(delete ? ChangeAction.DELETE :ChangeAction.CREATE);
                        change.setResourceRecordSet(new ResourceRecordSet());
                        change.getResourceRecordSet().setType(pos1 < 0 ? "CNAME" : str.substring(0, pos1));
                        change.getResourceRecordSet().setName(str.substring(pos1 + 1, pos2));
                        change.getResourceRecordSet().setTTL(300L);
                        change.getResourceRecordSet().setResourceRecords(new ArrayList<ResourceRecord>());
                        change.getResourceRecordSet().getResourceRecords().add(new ResourceRecord(str.substring(pos2 + 2)));
                        changes.add(change);
                    }
                }
            }
            // Sending an empty change batch is avoided, and the same invalid-params text is
            // returned as for bad arguments.
            if (changes.size() < 1) {
                return "params is invalid";
            }

            ChangeBatch changeBatch = new ChangeBatch(changes);
            ChangeResourceRecordSetsRequest changeResRSRequest = new ChangeResourceRecordSetsRequest(hostedZone, changeBatch);
            try {
                route53.changeResourceRecordSets(changeResRSRequest);
                _logger.info("AmazonRoute53 cnames " + (delete ? "delete" : "create") + ", hostedZone|" + hostedZone
                        + "|cnames|" + WebUtil.join(",", pairs));
                return "";
            } catch (AmazonServiceException ase) {
                _logger.error("AmazonRoute53 cnames " + (delete ? "delete" : "create") + " error, hostedZone|" + hostedZone
                        + "|cnames|" + WebUtil.join(",", pairs));
                // Service errors are returned as text without retrying; the caller tells success
                // apart by the empty string.
                return ase.toString();
            } catch (AmazonClientException ace) {
                // Starting from 0, client errors are retried twice after three-second pauses, and
                // the third failure returns the error text.
                if (++retry > 2) {
                    return ace.toString();
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // ignore
                }
                _logger.error("AmazonRoute53 cnames " + (delete ? "delete" : "create") + " retry, hostedZone|" + hostedZone
                        + "|cnames|" + WebUtil.join(",", pairs) + "|" + retry);
                return cnames(retry, delete, hostedZone, pairs, route53);
            }
        }
        return "params is invalid";
    }

    /**
     * Collects every value of the record sets whose names begin with name into one result, and
     * records any failure in its error field instead of throwing.
     */
    public static AmazonRoute53Result cnames(String name, String hostedZone, AmazonRoute53Client route53) {
        AmazonRoute53Result result = new AmazonRoute53Result(name);
        if (!WebUtil.empty(name) && !WebUtil.empty(hostedZone) && route53 != null) {
            // Route 53 lists records in name order from the start name, so at most ten sets at or
            // after name come back.
            ListResourceRecordSetsRequest req = new ListResourceRecordSetsRequest(hostedZone).withStartRecordName(name);
            req.setMaxItems("10");
            try {
                ListResourceRecordSetsResult lrrsr = route53.listResourceRecordSets(req);
                List<ResourceRecordSet> rrsl = lrrsr.getResourceRecordSets();
                if (rrsl != null && rrsl.size() > 0) {
                    for (ResourceRecordSet rrs : rrsl) {
                        // Once a set's name no longer starts with the prefix, the sorted listing
                        // has moved past every match, so the loop stops.
                        if (!rrs.getName().startsWith(name)) {
                            break;
                        }
                        List<ResourceRecord> rrl = rrs.getResourceRecords();
                        if (rrl == null || rrl.size() == 0) {
                            continue;
                        }
                        for (ResourceRecord rr : rrl) {
                            result.add(rrs.getType(), rr.getValue());
                        }
                    }
                }
            } catch (AmazonServiceException ase) {
                _logger.error("AmazonRoute53 cnames error, hostedZone|" + hostedZone);
                result.setError(ase.toString());
            } catch (AmazonClientException ace) {
                _logger.error("AmazonRoute53 cnames error, hostedZone|" + hostedZone);
                result.setError(ace.toString());
            }
        } else {
            result.setError("params is invalid");
        }
        return result;
    }
    
    /**
     * Unlike cnames, this makes one result per returned set, applies no name-prefix cutoff, and on
     * any exception logs it and returns whatever results were gathered.
     */
    public static List<AmazonRoute53Result> cnames0(String name, String hostedZone, AmazonRoute53Client route53) {
        List<AmazonRoute53Result> results = new ArrayList<AmazonRoute53Result>();
        if (!WebUtil.empty(name) && !WebUtil.empty(hostedZone) && route53 != null) {
            ListResourceRecordSetsRequest req = new ListResourceRecordSetsRequest(hostedZone).withStartRecordName(name);
            req.setMaxItems("10");
            try {
                ListResourceRecordSetsResult lrrsr = route53.listResourceRecordSets(req);
                List<ResourceRecordSet> rrsl = lrrsr.getResourceRecordSets();
                if (rrsl != null && rrsl.size() > 0) {
                    for (ResourceRecordSet rrs : rrsl) {
                        List<ResourceRecord> rrl = rrs.getResourceRecords();
                        if (rrl == null || rrl.size() == 0) {
                            continue;
                        }
                        AmazonRoute53Result result = new AmazonRoute53Result(rrs.getName());
                        for (ResourceRecord rr : rrl) {
                            result.add(rrs.getType(), rr.getValue());
                        }
                        results.add(result);
                    }
                }
            } catch (Exception ase) {
                _logger.error("AmazonRoute53 cnames error, hostedZone|" + hostedZone);
            } 
        }
        return results;
    }
}
