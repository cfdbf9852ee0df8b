/*
 * Adds no behavior; it only hands the credentials to the EC2 client constructor.
 */
package com.garlavo.iptv.web.util.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;

public class AmazonEC2SClient extends AmazonEC2Client {
    public AmazonEC2SClient(AWSCredentials awsCredentials) {
        super(awsCredentials);
    }
}
