/*
 * Stand-in for the AWS SDK's Lambda invoke request (com.amazonaws.services.lambda.model
 * .InvokeRequest).
 */
package com.amazonaws.services.lambda.model;

import java.nio.ByteBuffer;

/**
 * A call of a Lambda function: its name and payload.
 */
public class InvokeRequest {
    private String mFunctionName;
    private ByteBuffer mPayload;

    /** Sets the payload and returns this request. */
    public InvokeRequest withPayload(ByteBuffer payload) {
        mPayload = payload;
        return this;
    }

    /** Sets the function name and returns this request. */
    public InvokeRequest withFunctionName(String functionName) {
        mFunctionName = functionName;
        return this;
    }

    /** @return the function name, or null if none was set */
    public String getFunctionName() {
        return mFunctionName;
    }

    /** @return the payload, or null if none was set */
    public ByteBuffer getPayload() {
        return mPayload;
    }
}
