/*
 * Stand-in for the AWS SDK's Lambda invoke result (com.amazonaws.services.lambda.model
 * .InvokeResult).
 */
package com.amazonaws.services.lambda.model;

import java.nio.ByteBuffer;

/**
 * What a Lambda function answered.
 */
public class InvokeResult {
    private final ByteBuffer mPayload;

    /**
     * @param payload the function's answer
     */
    public InvokeResult(ByteBuffer payload) {
        mPayload = payload;
    }

    /** @return the function's answer, backed by an array */
    public ByteBuffer getPayload() {
        return mPayload;
    }
}
