/*
 * Adds no behavior; it only hands the credentials to the Route 53 client constructor.
 */
package com.garlavo.iptv.web.util.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.route53.AmazonRoute53Client;

public class AmazonRoute53SClient extends AmazonRoute53Client {

    public AmazonRoute53SClient(AWSCredentials awsCredentials) {
        super(awsCredentials);
    }
}
