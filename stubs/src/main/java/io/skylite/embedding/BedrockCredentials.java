/* Stand-in for the outside library io.skylite.embedding (no registry serves it): Bedrock credentials from provider config. */
package io.skylite.embedding;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

import java.util.Map;

/** Reads only {@code access_key}, {@code secret_key} and {@code session_token}. */
public final class BedrockCredentials {

    private BedrockCredentials() {
    }

    /** Static credentials when both keys are non-empty, otherwise the SDK's default chain. */
    public static AwsCredentialsProvider resolve(Map<String, String> config) {
        String accessKey = config.get("access_key");
        String secretKey = config.get("secret_key");
        String sessionToken = config.get("session_token");
        if (accessKey == null || accessKey.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            return DefaultCredentialsProvider.builder().build();
        }
        return StaticCredentialsProvider.create(sessionToken == null || sessionToken.isEmpty()
                ? AwsBasicCredentials.create(accessKey, secretKey)
                : AwsSessionCredentials.create(accessKey, secretKey, sessionToken));
    }
}
