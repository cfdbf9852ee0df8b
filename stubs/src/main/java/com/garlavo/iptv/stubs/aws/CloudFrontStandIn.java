/*
 * Keeps CloudFront distributions in memory, with deployment timing, ids and ETags produced locally
 * rather than by the service.
 */
package com.garlavo.iptv.stubs.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.cloudfront.model.CNAMEAlreadyExistsException;
import com.amazonaws.services.cloudfront.model.CreateDistributionRequest;
import com.amazonaws.services.cloudfront.model.CreateDistributionResult;
import com.amazonaws.services.cloudfront.model.DeleteDistributionRequest;
import com.amazonaws.services.cloudfront.model.DeleteDistributionResult;
import com.amazonaws.services.cloudfront.model.Distribution;
import com.amazonaws.services.cloudfront.model.DistributionConfig;
import com.amazonaws.services.cloudfront.model.DistributionNotDisabledException;
import com.amazonaws.services.cloudfront.model.GetDistributionConfigRequest;
import com.amazonaws.services.cloudfront.model.GetDistributionConfigResult;
import com.amazonaws.services.cloudfront.model.GetDistributionRequest;
import com.amazonaws.services.cloudfront.model.GetDistributionResult;
import com.amazonaws.services.cloudfront.model.InvalidIfMatchVersionException;
import com.amazonaws.services.cloudfront.model.NoSuchDistributionException;
import com.amazonaws.services.cloudfront.model.PreconditionFailedException;
import com.amazonaws.services.cloudfront.model.UpdateDistributionRequest;
import com.amazonaws.services.cloudfront.model.UpdateDistributionResult;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the CloudFront service, which cannot be reached from here: an AmazonCloudFrontClient
 * that keeps distributions in memory and overrides only the calls AmazonCloudFrontHelper makes.
 * A distribution is "InProgress" for deployMillis after each create or update, then "Deployed".
 * Each change gives a new ETag, which an update or a delete must name; a delete is refused while
 * the distribution is enabled or not yet deployed. An alias belongs to one distribution.
 */
public class CloudFrontStandIn extends AmazonCloudFrontClient {

    private final long deployMillis;
    private final Map<String, Stored> dists = new LinkedHashMap<String, Stored>();
    private int ids;
    private int etags;

    private static class Stored {
        String id;
        String etag;
        long deployedAt;
        DistributionConfig config;
    }

    public CloudFrontStandIn(long deployMillis) {
        super(new BasicAWSCredentials("stand-in", "stand-in"));
        this.deployMillis = deployMillis;
    }

    @Override
    public synchronized CreateDistributionResult createDistribution(CreateDistributionRequest request) {
        DistributionConfig config = request.getDistributionConfig();
        for (Stored d : dists.values()) {
            List<String> aliases = d.config.getAliases().getItems();
            for (String alias : config.getAliases().getItems()) {
                if (aliases.contains(alias)) throw refuse(new CNAMEAlreadyExistsException("alias in use: " + alias), 409);
            }
        }
        Stored d = new Stored();
        // Ids here are sequential, E plus 12 digits, whereas CloudFront issues its own ids.
        d.id = String.format("E%012d", ++ids);
        dists.put(d.id, d);
        change(d, config);
        return new CreateDistributionResult().withDistribution(view(d)).withETag(d.etag);
    }

    @Override
    public synchronized GetDistributionResult getDistribution(GetDistributionRequest request) {
        Stored d = find(request.getId());
        return new GetDistributionResult().withDistribution(view(d)).withETag(d.etag);
    }

    @Override
    public synchronized GetDistributionConfigResult getDistributionConfig(GetDistributionConfigRequest request) {
        Stored d = find(request.getId());
        return new GetDistributionConfigResult().withDistributionConfig(d.config.clone()).withETag(d.etag);
    }

    @Override
    public synchronized UpdateDistributionResult updateDistribution(UpdateDistributionRequest request) {
        Stored d = find(request.getId());
        // Only the ETag is checked here. CloudFront would also refuse an update that adds an alias
        // another distribution uses, or one with an invalid config.
        match(d, request.getIfMatch());
        change(d, request.getDistributionConfig());
        return new UpdateDistributionResult().withDistribution(view(d)).withETag(d.etag);
    }

    @Override
    public synchronized DeleteDistributionResult deleteDistribution(DeleteDistributionRequest request) {
        Stored d = find(request.getId());
        match(d, request.getIfMatch());
        if (d.config.getEnabled() || System.currentTimeMillis() < d.deployedAt) {
            throw refuse(new DistributionNotDisabledException("distribution is enabled or not yet deployed: " + d.id), 409);
        }
        dists.remove(d.id);
        return new DeleteDistributionResult();
    }

    private void change(Stored d, DistributionConfig config) {
        d.config = config.clone();
        d.etag = "ETAG" + (++etags);
        // Deployment ends after a fixed deployMillis, whereas in CloudFront it lasts as long as
        // the rollout takes.
        d.deployedAt = System.currentTimeMillis() + deployMillis;
    }

    private Distribution view(Stored d) {
        // The domain name is derived from the id, and LastModifiedTime is the time of each read,
        // whereas CloudFront returns a generated domain and the time of the last change.
        return new Distribution().withId(d.id).withDomainName(d.id.toLowerCase() + ".cloudfront.net")
                .withStatus(System.currentTimeMillis() < d.deployedAt ? "InProgress" : "Deployed")
                .withLastModifiedTime(new Date()).withDistributionConfig(d.config.clone());
    }

    private Stored find(String id) {
        Stored d = dists.get(id);
        if (d == null) throw refuse(new NoSuchDistributionException("no distribution " + id), 404);
        return d;
    }

    private static void match(Stored d, String ifMatch) {
        if (ifMatch == null || ifMatch.isEmpty()) throw refuse(new InvalidIfMatchVersionException("If-Match missing"), 400);
        if (!ifMatch.equals(d.etag)) throw refuse(new PreconditionFailedException("If-Match " + ifMatch + " is not " + d.etag), 412);
    }

    private static AmazonServiceException refuse(AmazonServiceException e, int status) {
        e.setServiceName("AmazonCloudFront");
        e.setStatusCode(status);
        e.setErrorCode(e.getClass().getSimpleName().replace("Exception", ""));
        return e;
    }
}
