package com.garlavo.iptv.stubs.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.route53.AmazonRoute53Client;
import com.amazonaws.services.route53.model.Change;
import com.amazonaws.services.route53.model.ChangeInfo;
import com.amazonaws.services.route53.model.ChangeResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ChangeResourceRecordSetsResult;
import com.amazonaws.services.route53.model.InvalidChangeBatchException;
import com.amazonaws.services.route53.model.ListResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ListResourceRecordSetsResult;
import com.amazonaws.services.route53.model.NoSuchHostedZoneException;
import com.amazonaws.services.route53.model.ResourceRecordSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the Route 53 service, which cannot be reached from here: an AmazonRoute53Client that
 * keeps the record sets of the hosted zones it is given in memory and overrides only the calls
 * AmazonRoute53Helper makes. A change batch applies whole or not at all: a create of a record set
 * that exists, or a delete that does not match one exactly (name, type, TTL and values), refuses
 * it. Listing runs in name order from the start name, at most maxItems (default 100).
 */
public class Route53StandIn extends AmazonRoute53Client {

    /** zone id to record sets by name and type */
    private final Map<String, TreeMap<String, ResourceRecordSet>> zones = new HashMap<String, TreeMap<String, ResourceRecordSet>>();
    private int changes;

    public Route53StandIn(String... hostedZones) {
        super(new BasicAWSCredentials("stand-in", "stand-in"));
        for (String zone : hostedZones) zones.put(zone, new TreeMap<String, ResourceRecordSet>());
    }

    @Override
    public synchronized ChangeResourceRecordSetsResult changeResourceRecordSets(ChangeResourceRecordSetsRequest request) {
        TreeMap<String, ResourceRecordSet> sets = new TreeMap<String, ResourceRecordSet>(zone(request.getHostedZoneId()));
        for (Change change : request.getChangeBatch().getChanges()) {
            ResourceRecordSet rrs = change.getResourceRecordSet();
            String key = key(rrs.getName(), rrs.getType());
            String action = change.getAction();
            if ("CREATE".equals(action) && sets.containsKey(key)) {
                throw refuse("Tried to create resource record set " + rrs.getName() + " type " + rrs.getType() + " but it already exists");
            }
            if ("DELETE".equals(action)) {
                if (!rrs.equals(sets.get(key))) {
                    throw refuse("Tried to delete resource record set " + rrs.getName() + " type " + rrs.getType() + " but it was not found");
                }
                sets.remove(key);
            } else {
                sets.put(key, rrs.clone());
            }
        }
        zones.put(request.getHostedZoneId(), sets);
        return new ChangeResourceRecordSetsResult().withChangeInfo(new ChangeInfo().withId("C" + (++changes)).withStatus("INSYNC").withSubmittedAt(new Date()));
    }

    @Override
    public synchronized ListResourceRecordSetsResult listResourceRecordSets(ListResourceRecordSetsRequest request) {
        TreeMap<String, ResourceRecordSet> sets = zone(request.getHostedZoneId());
        int max = request.getMaxItems() == null ? 100 : Integer.parseInt(request.getMaxItems());
        String start = request.getStartRecordName() == null ? "" : key(request.getStartRecordName(), request.getStartRecordType() == null ? "" : request.getStartRecordType());
        List<ResourceRecordSet> page = new ArrayList<ResourceRecordSet>();
        for (ResourceRecordSet rrs : sets.tailMap(start, true).values()) {
            if (page.size() == max) break;
            page.add(rrs.clone());
        }
        return new ListResourceRecordSetsResult().withResourceRecordSets(page).withMaxItems(String.valueOf(max));
    }

    private TreeMap<String, ResourceRecordSet> zone(String id) {
        TreeMap<String, ResourceRecordSet> sets = zones.get(id);
        if (sets == null) {
            NoSuchHostedZoneException e = new NoSuchHostedZoneException("No hosted zone found with ID: " + id);
            e.setStatusCode(404);
            throw named(e);
        }
        return sets;
    }

    private static String key(String name, String type) {
        return name + "\u0000" + type;
    }

    private static AmazonServiceException refuse(String message) {
        InvalidChangeBatchException e = new InvalidChangeBatchException(message);
        e.setStatusCode(400);
        return named(e);
    }

    private static AmazonServiceException named(AmazonServiceException e) {
        e.setServiceName("AmazonRoute53");
        e.setErrorCode(e.getClass().getSimpleName().replace("Exception", ""));
        return e;
    }
}
