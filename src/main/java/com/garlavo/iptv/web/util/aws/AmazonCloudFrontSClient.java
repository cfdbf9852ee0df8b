/*
 * Adds no behavior of its own; it only hands the credentials to the CloudFront client constructor.
 */
package com.garlavo.iptv.web.util.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;

public class AmazonCloudFrontSClient extends AmazonCloudFrontClient {
    public AmazonCloudFrontSClient(AWSCredentials awsCredentials) {
        super(awsCredentials);
    }
}
