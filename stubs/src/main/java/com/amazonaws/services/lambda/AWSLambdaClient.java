/*
 * Stand-in for the AWS SDK's Lambda client (com.amazonaws.services.lambda.AWSLambdaClient) and for
 * the version-management Lambda function it calls. No network is used.
 *
 * The function "VersionManagementToyota" answers, as the real one does, with a JSON string whose
 * content is the version data: an object with "recommended-version-android" and
 * "minimum-version-android", each holding "version-number" and "update-message".
 *   - A run gives the version data (that plain JSON object) in a file named by the system property
 *     standin.lambda.response, e.g. -Dstandin.lambda.response=/tmp/versions.json.
 *   - Without it, the answer says that the app's own version (BuildConfig.VERSION_NAME) is both the
 *     recommended and the minimum version, so no update is asked for.
 * Any other function name, or a request without one, fails as an unknown function does.
 */
package com.amazonaws.services.lambda;

import com.amazon.alexa.sdl.amazonalexaauto.BuildConfig;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Calls Lambda functions.
 */
public class AWSLambdaClient {
    /** The system property naming the file with the version data. */
    public static final String RESPONSE_FILE_PROPERTY = "standin.lambda.response";
    private static final String VERSION_FUNCTION = "VersionManagementToyota";

    private final CognitoCredentialsProvider mCredentialsProvider;
    private Region mRegion;

    /**
     * @param credentialsProvider the credentials calls are made with
     */
    public AWSLambdaClient(CognitoCredentialsProvider credentialsProvider) {
        mCredentialsProvider = credentialsProvider;
    }

    /** Sets the region calls go to. */
    public void setRegion(Region region) {
        mRegion = region;
    }

    /**
     * Calls the function named in the request.
     *
     * @return the function's answer
     * @throws IllegalArgumentException when no such function exists
     * @throws IllegalStateException when the run's version data file can't be read
     */
    public InvokeResult invoke(InvokeRequest request) {
        if (!VERSION_FUNCTION.equals(request.getFunctionName())) {
            throw new IllegalArgumentException("Function not found: " + request.getFunctionName());
        }
        String versionData = readVersionData();
        return new InvokeResult(ByteBuffer.wrap(
                toJsonString(versionData).getBytes(StandardCharsets.UTF_8)));
    }

    private static String readVersionData() {
        String file = System.getProperty(RESPONSE_FILE_PROPERTY);
        if (file == null) {
            String version = BuildConfig.VERSION_NAME;
            return "{\"recommended-version-android\": {\"version-number\": \"" + version
                    + "\", \"update-message\": \"You have the latest version.\"}, "
                    + "\"minimum-version-android\": {\"version-number\": \"" + version
                    + "\", \"update-message\": \"Please update the app.\"}}";
        }
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + file, e);
        }
    }

    /** Encodes the text as a JSON string literal, as the function's answer is. */
    private static String toJsonString(String text) {
        String escaped = text.replace("\r", "")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\t", "\\t");
        return "\"" + escaped + "\"";
    }
}
