/*
 * Exercises AmazonCloudFrontHelper and AmazonRoute53Helper against in-memory CloudFront and Route
 * 53 clients from the stubs package. The CloudFront tests rely on the stub's rules for timing and
 * ETags. A distribution reads as InProgress for the delay given to the stub's constructor after
 * every change, and an update or delete must send the current ETag, so sleeps and interleaved
 * changes decide which branch a helper takes. The Route 53 test runs one zone through create, list
 * and delete batches, so each step depends on the records the steps before it left.
 */
package com.garlavo.iptv.web.util.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudfront.model.CreateDistributionRequest;
import com.amazonaws.services.cloudfront.model.CreateDistributionResult;
import com.amazonaws.services.cloudfront.model.Distribution;
import com.amazonaws.services.cloudfront.model.DistributionConfig;
import com.amazonaws.services.cloudfront.model.GetDistributionConfigRequest;
import com.amazonaws.services.cloudfront.model.GetDistributionConfigResult;
import com.amazonaws.services.cloudfront.model.GetDistributionRequest;
import com.garlavo.iptv.stubs.aws.CloudFrontStandIn;
import com.garlavo.iptv.stubs.aws.Route53StandIn;
import com.garlavo.iptv.web.util.XmlOutput4j;

import java.util.List;

import org.junit.Test;

public class AwsHelpersTest {

    @Test
    public void distributionLivesThroughCreateDeployDisableDelete() throws Exception {
        // With a 300 ms deploy delay, the 400 ms sleeps below are what move the distribution from
        // InProgress to Deployed.
        CloudFrontStandIn cf = new CloudFrontStandIn(300);
        // The test expects the alias to be the name plus the suffix, giving chan1.tv.example. With
        // a null bucket it expects logging to go to log-bucket.example under the prefix
        // chan1-logs/, built from the last argument.
        Distribution dist = AmazonCloudFrontHelper.dist(0, "chan1", ".tv.example", "ec2.example", null, "chan1", cf);
        DistributionConfig dc = dist.getDistributionConfig();
        assertTrue(dc.getEnabled());
        assertEquals(List.of("chan1.tv.example"), dc.getAliases().getItems());
        assertEquals("ec2.example", dc.getOrigins().getItems().get(0).getDomainName());
        // The default behaviour points at the origin through the id "Custom-" plus the origin's
        // domain name.
        assertEquals("Custom-ec2.example", dc.getDefaultCacheBehavior().getTargetOriginId());
        assertEquals("/*.m3u8", dc.getCacheBehaviors().getItems().get(1).getPathPattern());
        assertEquals(Long.valueOf(8), dc.getCacheBehaviors().getItems().get(1).getMinTTL());
        assertEquals("chan1-logs/", dc.getLogging().getPrefix());
        assertEquals("log-bucket.example", dc.getLogging().getBucket());

        String id = dist.getId();
        // Right after creation the stub reports InProgress, and distdone is expected to treat that
        // as not done.
        assertFalse(AmazonCloudFrontHelper.distdone(id, cf));
        Thread.sleep(400);
        assertTrue(AmazonCloudFrontHelper.distdone(id, cf));
        // The stub refuses to delete an enabled distribution with a 409 service error; distdel is
        // expected to turn that into false rather than throw.
        assertFalse("still enabled", AmazonCloudFrontHelper.distdel(0, id, cf));

        String etag = cf.getDistributionConfig(new GetDistributionConfigRequest(id)).getETag();
        // distdis is expected to return the ETag it read and sent as If-Match, which equals the
        // one read just above, not the new ETag that the update produces.
        assertEquals(etag, AmazonCloudFrontHelper.distdis(0, id, cf));
        assertFalse(cf.getDistribution(new GetDistributionRequest(id)).getDistribution().getDistributionConfig().getEnabled());
        // Disabling is itself a change, so the stub restarts the 300 ms InProgress window and
        // refuses this delete too.
        assertFalse("not yet deployed", AmazonCloudFrontHelper.distdel(0, id, cf));
        Thread.sleep(400);
        assertTrue(AmazonCloudFrontHelper.distdel(0, id, cf));
        // Once the distribution is deleted the stub no longer knows the id and answers 404, and
        // both distdone and distdel are expected to give false.
        assertFalse(AmazonCloudFrontHelper.distdone(id, cf));
        assertFalse(AmazonCloudFrontHelper.distdel(0, id, cf));
        // A null id is expected to give null rather than an ETag.
        assertNull(AmazonCloudFrontHelper.distdis(0, null, cf));
    }

    @Test
    public void refusedCreateGivesNullAndClientErrorsAreRetried() throws Exception {
        // A zero delay makes every distribution Deployed at once, so this test needs no sleeps.
        CloudFrontStandIn cf = new CloudFrontStandIn(0);
        assertNotNull(AmazonCloudFrontHelper.dist(0, "a", ".tv", "ec2", "bucket", "", cf));
        // The stub refuses a second distribution with the alias a.tv (409 CNAMEAlreadyExists);
        // with 0 as the first argument the helper is expected to return null.
        assertNull("alias taken", AmazonCloudFrontHelper.dist(0, "a", ".tv", "ec2", "bucket", "", cf));
        // An empty name is expected to give null as well.
        assertNull(AmazonCloudFrontHelper.dist(0, "", ".tv", "ec2", null, null, cf));

        CloudFrontStandIn flaky = new CloudFrontStandIn(0) {
            int calls;

            @Override
            public CreateDistributionResult createDistribution(CreateDistributionRequest request) {
                // The first call fails with a client-side AmazonClientException rather than a
                // service error, and later calls create normally.
                if (calls++ == 0) throw new AmazonClientException("connection reset");
                return super.createDistribution(request);
            }
        };
        // With 1 as the first argument the single failure is expected to be retried, so a
        // distribution comes back.
        Distribution dist = AmazonCloudFrontHelper.dist(1, "b", ".tv", "ec2", null, null, flaky);
        assertNotNull(dist);
        // With both the bucket and the last argument null, logging is expected to be off.
        assertFalse(dist.getDistributionConfig().getLogging().getEnabled());
    }

    @Test
    public void disableWithAStaleEtagLeavesItEnabled() {
        CloudFrontStandIn cf = new CloudFrontStandIn(0) {
            @Override
            public GetDistributionConfigResult getDistributionConfig(GetDistributionConfigRequest request) {
                // The interleaved update sends the ETag that was just read, so the stub accepts
                // it, and the ETag handed back to the caller is already stale.
                GetDistributionConfigResult result = super.getDistributionConfig(request);
                // someone else changes it between the read and the update
                updateDistribution(new com.amazonaws.services.cloudfront.model.UpdateDistributionRequest(
                        result.getDistributionConfig().clone().withComment("other"), request.getId(), result.getETag()));
                return result;
            }
        };
        String id = AmazonCloudFrontHelper.dist(0, "c", ".tv", "ec2", null, null, cf).getId();
        // distdis sends the stale ETag, the stub answers 412 PreconditionFailed, and the
        // distribution stays enabled.
        AmazonCloudFrontHelper.distdis(0, id, cf);
        // getDistribution is not overridden, so this check triggers no further change.
        assertTrue(cf.getDistribution(new GetDistributionRequest(id)).getDistribution().getDistributionConfig().getEnabled());
    }

    @Test
    public void recordsAreCreatedListedAndDeleted() {
        Route53StandIn r53 = new Route53StandIn("Z1");
        // Entries take the form type:name->target; the second entry has no type, the fourth has no
        // name and the last is empty.
        String[] pairs = {"CNAME:www.tv.example->a.cdn.net", "www.tv.example->b.cdn.net", "A:api.tv.example->10.0.0.1", "->x", ""};
        // The stub applies a batch whole or not at all, so this refused batch leaves the zone
        // empty, which is why pairs[0] can be created again on the next line.
        assertTrue(AmazonRoute53Helper.cnames(0, false, "Z1", pairs, r53).contains("already exists"));
        // The nameless pairs[3] is expected not to fail the batch.
        assertEquals("", AmazonRoute53Helper.cnames(0, false, "Z1", new String[]{pairs[0], pairs[2], pairs[3]}, r53));
        assertEquals("", AmazonRoute53Helper.cnames(0, false, "Z1", new String[]{"CNAME:www2.tv.example->c.cdn.net"}, r53));

        AmazonRoute53Result www = AmazonRoute53Helper.cnames("www", "Z1", r53);
        assertEquals("alias|www|target|CNAME:a.cdn.net|CNAME:c.cdn.net", www.toText());
        assertEquals(List.of("CNAME:www->a.cdn.net", "CNAME:www->c.cdn.net"), www.output());
        XmlOutput4j xop = new XmlOutput4j();
        www.output(xop);
        // The XML writer escapes > as &gt; and writes one alias element per line.
        assertEquals("<alias>CNAME:www-&gt;a.cdn.net</alias>\n<alias>CNAME:www-&gt;c.cdn.net</alias>", xop.output());

        // cnames0 is expected to give one result per record from "a" on in name order (api, www,
        // www2), each with its full name.
        List<AmazonRoute53Result> all = AmazonRoute53Helper.cnames0("a", "Z1", r53);
        assertEquals(3, all.size());
        assertEquals("alias|api.tv.example|target|A:10.0.0.1", all.get(0).toText());

        assertEquals("params is invalid", AmazonRoute53Helper.cnames(0, true, "Z1", new String[]{"->x", "nothing"}, r53));
        // The stub deletes only an exact match of name, type, TTL and values, so a wrong target
        // gives "not found".
        assertTrue(AmazonRoute53Helper.cnames(0, true, "Z1", new String[]{"CNAME:www.tv.example->z.cdn.net"}, r53).contains("not found"));
        assertEquals("", AmazonRoute53Helper.cnames(0, true, "Z1", new String[]{"CNAME:www.tv.example->a.cdn.net"}, r53));
        assertEquals("alias|www|target|CNAME:c.cdn.net", AmazonRoute53Helper.cnames("www", "Z1", r53).toText());

        // An unknown zone is expected to show up in the result text rather than be thrown, and an
        // empty zone id to give "params is invalid".
        assertTrue(AmazonRoute53Helper.cnames("www", "Z9", r53).toText().contains("NoSuchHostedZone"));
        assertEquals("alias|www|params is invalid|target", AmazonRoute53Helper.cnames("www", "", r53).toText());
        // For cnames0 an unknown zone is expected to yield an empty list.
        assertTrue(AmazonRoute53Helper.cnames0("www", "Z9", r53).isEmpty());
    }

    @Test
    public void clientsConstructFromCredentials() {
        BasicAWSCredentials credentials = new BasicAWSCredentials("key", "secret");
        assertNotNull(new AmazonCloudFrontSClient(credentials));
        assertNotNull(new AmazonRoute53SClient(credentials));
        assertNotNull(new AmazonEC2SClient(credentials));
    }
}
