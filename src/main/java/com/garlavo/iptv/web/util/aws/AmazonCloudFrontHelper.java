/*
 * Creates, polls, disables and deletes CloudFront web distributions that put a CDN in front of a
 * single HTTP origin host. dist builds the full distribution config, and behavior supplies its
 * per-path cache rules. distdone reports whether a distribution has reached the Deployed state,
 * distdis turns it off, and distdel removes it. CloudFront deletes only a distribution that is
 * disabled and deployed, so the usual order is distdis, then polling distdone until true, then
 * distdel. Each call that fails with a client-side error sleeps three seconds and calls itself
 * again.
 */
package com.garlavo.iptv.web.util.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.cloudfront.model.Aliases;
import com.amazonaws.services.cloudfront.model.CacheBehavior;
import com.amazonaws.services.cloudfront.model.CacheBehaviors;
import com.amazonaws.services.cloudfront.model.CookiePreference;
import com.amazonaws.services.cloudfront.model.CreateDistributionRequest;
import com.amazonaws.services.cloudfront.model.CreateDistributionResult;
import com.amazonaws.services.cloudfront.model.CustomOriginConfig;
import com.amazonaws.services.cloudfront.model.DefaultCacheBehavior;
import com.amazonaws.services.cloudfront.model.DeleteDistributionRequest;
import com.amazonaws.services.cloudfront.model.Distribution;
import com.amazonaws.services.cloudfront.model.DistributionConfig;
import com.amazonaws.services.cloudfront.model.ForwardedValues;
import com.amazonaws.services.cloudfront.model.GetDistributionConfigRequest;
import com.amazonaws.services.cloudfront.model.GetDistributionConfigResult;
import com.amazonaws.services.cloudfront.model.GetDistributionRequest;
import com.amazonaws.services.cloudfront.model.GetDistributionResult;
import com.amazonaws.services.cloudfront.model.LoggingConfig;
import com.amazonaws.services.cloudfront.model.Origin;
import com.amazonaws.services.cloudfront.model.Origins;
import com.amazonaws.services.cloudfront.model.PriceClass;
import com.amazonaws.services.cloudfront.model.TrustedSigners;
import com.amazonaws.services.cloudfront.model.UpdateDistributionRequest;
import com.amazonaws.services.cloudfront.model.UpdateDistributionResult;
import com.amazonaws.services.cloudfront.model.ViewerProtocolPolicy;
import com.garlavo.iptv.web.util.WebUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AmazonCloudFrontHelper {
    private static Log _logger = LogFactory.getLog("web.AmazonCloudFrontHelper");

    /**
     * Returns the created distribution, or null when the input is incomplete, the service rejects
     * the request, client errors run out of retries, or the response carries no id.
     */
    public static Distribution dist(int retry, String name, String alias_pc, String ec2, String log_bucket,
            String log_prefix, AmazonCloudFrontClient cloudfront) {
        Distribution dist = null;
        // An empty name or origin host, or a missing client, skips all work and returns null.
        if (!WebUtil.empty(name) && !WebUtil.empty(ec2) && cloudfront != null) {

            // The alias is plain concatenation, so name "ch1" and alias_pc ".example.com" give
            // "ch1.example.com".
            String alias = name + alias_pc;
            String origin_id = "Custom-" + ec2;
            try {
                DistributionConfig dc = new DistributionConfig();
                // CloudFront needs a caller reference that is unique per create request, and the
                // current time in milliseconds serves as one.
                dc.withCallerReference(System.currentTimeMillis() + "");
                // Every Quantity in the config must equal the length of its item array, here and
                // in the blocks below.
                dc.withAliases(new Aliases().withItems(new String[] { alias }).withQuantity(1));
                dc.withDefaultRootObject("");
                // The origin is reached over plain HTTP only, even though an HTTPS port is set.
                dc.withOrigins(new Origins().withItems(new Origin[] {
                        new Origin()
                                .withId(origin_id)
                                .withDomainName(ec2)
                                .withCustomOriginConfig(
                                        new CustomOriginConfig().withHTTPPort(80).withHTTPSPort(443)
                                                .withOriginProtocolPolicy("http-only")) }).withQuantity(1));
                // Requests that match no path pattern are cached for at least 36000 seconds, and
                // neither query strings nor cookies are forwarded.
                dc.withDefaultCacheBehavior(new DefaultCacheBehavior()
                        .withTargetOriginId(origin_id)
                        .withForwardedValues(
                                new ForwardedValues().withQueryString(false).withCookies(
                                        new CookiePreference().withForward("none")))
                        .withTrustedSigners(new TrustedSigners().withQuantity(0).withEnabled(false))
                        .withViewerProtocolPolicy(ViewerProtocolPolicy.AllowAll).withMinTTL(36000L));
                // Playlists (*.m3u8) get a minimum TTL of 8 seconds, while /play and *.key get 0,
                // so they are revalidated at the origin.
                dc.withCacheBehaviors(new CacheBehaviors()
                        .withItems(
                                new CacheBehavior[] { behavior(0, "/play", origin_id),
                                        behavior(8, "/*.m3u8", origin_id), behavior(0, "/*.key", origin_id) })
                        .withQuantity(3));
                dc.withComment(origin_id);
                // Logging is on only when a prefix is given; a missing bucket is then replaced by
                // the default below.
                boolean log = !WebUtil.empty(log_prefix);
                if (log && WebUtil.empty(log_bucket)) {
                    log_bucket = "log-bucket.example";
                }
                // The endsWith check keeps the suffix from being added twice when a retry passes
                // the already-extended prefix back in, so "tv" becomes "tv-logs/" exactly once.
                if (log && !log_prefix.endsWith("-logs/")) {
                    log_prefix += "-logs/";
                }
                dc.withLogging(new LoggingConfig().withEnabled(log).withBucket(WebUtil.unull(log_bucket))
                        .withPrefix(WebUtil.unull(log_prefix)).withIncludeCookies(false));
                dc.withEnabled(true);
                dc.withPriceClass(PriceClass.PriceClass_All);

                CreateDistributionRequest create_req = new CreateDistributionRequest().withDistributionConfig(dc);
                CreateDistributionResult create_resp = cloudfront.createDistribution(create_req);
                dist = create_resp.getDistribution();
                // A distribution without an id is treated as not created.
                if (dist != null && WebUtil.empty(dist.getId())) {
                    dist = null;
                }
                _logger.info("AmazonCloudFront createDistribution, ec2|" + ec2 + "|alias|" + alias + "|dist_id|"
                        + (dist == null ? "" : dist.getId() + "|dist_domain|" + dist.getDomainName()));
            } catch (AmazonServiceException ase) {
                // Service-side errors are not retried, because the request reached CloudFront and
                // was refused.
                _logger.error("AmazonCloudFront createDistribution fail, ec2|" + ec2 + "|alias|" + alias);
            } catch (AmazonClientException ace) {
                // retry counts attempts already made, so a first call with 0 retries on counts 1
                // and 2 and gives up on 3, making three attempts at most.
                if (++retry > 2) {
                    return dist;
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // ignore
                }
                _logger.error("AmazonCloudFront createDistribution retry, ec2|" + ec2 + "|alias|" + alias + "|" + retry);
                // The recursive call receives the log_bucket and log_prefix values as already
                // adjusted above.
                dist = dist(retry, name, alias_pc, ec2, log_bucket, log_prefix, cloudfront);
            }
        }
        return dist;
    }

    /**
     * Builds a path rule on the same origin that forwards query strings and all cookies, with ttl
     * as the minimum cache time in seconds.
     */
    private static CacheBehavior behavior(long ttl, String pattern, String origin_id) {
        return new CacheBehavior()
                .withPathPattern(pattern)
                .withTargetOriginId(origin_id)
                .withForwardedValues(
                        new ForwardedValues().withQueryString(true).withCookies(
                                new CookiePreference().withForward("all")))
                .withTrustedSigners(new TrustedSigners().withQuantity(0).withEnabled(false))
                .withViewerProtocolPolicy(ViewerProtocolPolicy.AllowAll).withMinTTL(ttl);
    }

    /**
     * Returns true only when the distribution status equals "Deployed", ignoring case; any
     * exception, including a missing distribution, yields false without retrying.
     */
    public static boolean distdone(String dist_id, AmazonCloudFrontClient cloudfront) {
        boolean success = false;
        if (!WebUtil.empty(dist_id) && cloudfront != null) {
            try {
                GetDistributionRequest get_req = new GetDistributionRequest(dist_id);
                GetDistributionResult get_resp = cloudfront.getDistribution(get_req);
                String status = get_resp.getDistribution().getStatus();
                success = !WebUtil.empty(status) && status.equalsIgnoreCase("Deployed");
                if (success) {
                    _logger.info("AmazonCloudFront getDistribution, dist_id|" + dist_id + "|status|" + status);
                }
            } catch (Exception e) {
                _logger.error("AmazonCloudFront getDistribution fail, dist_id|" + dist_id);
            }
        }
        return success;
    }

    /**
     * Returns the ETag used for the disabling update when the returned config shows the
     * distribution disabled. Returns null for bad input or when the update still reports it
     * enabled. Returns that same string, possibly empty, when a service error occurs or client
     * retries run out.
     */
    public static String distdis(int retry, String dist_id, AmazonCloudFrontClient cloudfront) {
        if (!WebUtil.empty(dist_id) && cloudfront != null) {
            String if_match = "";
            try {
                GetDistributionConfigResult get_resp = cloudfront.getDistributionConfig(new GetDistributionConfigRequest(
                        dist_id));
                DistributionConfig conf = get_resp.getDistributionConfig();
                // CloudFront accepts an update only with the current ETag as If-Match, so the
                // config is read fresh right before the change.
                if_match = get_resp.getETag();
                conf.setEnabled(false);
                UpdateDistributionResult update_resp = cloudfront.updateDistribution(new UpdateDistributionRequest(
                        conf, dist_id, if_match));
                // The config echoed back by the update is checked so that the caller learns
                // whether the disable took effect.
                if (update_resp.getDistribution().getDistributionConfig().getEnabled()) {
                    return null;
                } else {
                    _logger.info("AmazonCloudFront updateDistribution, dist_id|" + dist_id + "|if_match|" + if_match
                            + "|disable");
                }
            } catch (AmazonServiceException ase) {
                _logger.error("AmazonCloudFront updateDistribution fail, dist_id|" + dist_id + "|if_match|" + if_match);
            } catch (AmazonClientException ace) {
                if (++retry > 2) {
                    return if_match;
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // ignore
                }
                _logger.error("AmazonCloudFront updateDistribution retry, dist_id|" + dist_id + "|if_match|" + if_match
                        + "|" + retry);
                // On a retry the result of the recursive attempt replaces the local ETag.
                if_match = distdis(retry, dist_id, cloudfront);
            }
            return if_match;
        }
        return null;
    }

    /**
     * Returns true only when the delete call completes without an exception; service errors and
     * exhausted client retries give false.
     */
    public static boolean distdel(int retry, String dist_id, AmazonCloudFrontClient cloudfront) {
        if (!WebUtil.empty(dist_id) && cloudfront != null) {
            try {
                GetDistributionConfigResult get_resp = cloudfront.getDistributionConfig(new GetDistributionConfigRequest(
                        dist_id));
                // The delete must carry the latest ETag, and that ETag changes after the disable,
                // so it is fetched here rather than reused from distdis.
                String if_match = get_resp.getETag();
                DeleteDistributionRequest del_req = new DeleteDistributionRequest().withId(dist_id).withIfMatch(
                        if_match);
                cloudfront.deleteDistribution(del_req);
                _logger.info("AmazonCloudFront deleteDistribution, dist_id|" + dist_id);
                return true;
            } catch (AmazonServiceException ase) {
                _logger.error("AmazonCloudFront deleteDistribution fail, dist_id|" + dist_id);
            } catch (AmazonClientException ace) {
                if (++retry > 2) {
                    return false;
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // ignore
                }
                _logger.error("AmazonCloudFront deleteDistribution retry, dist_id|" + dist_id + "|" + retry);
                return distdel(retry, dist_id, cloudfront);
            }
        }
        return false;
    }
}
