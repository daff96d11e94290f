/* Stand-in for the outside library io.skylite.embedding (no registry serves it): AWS region id checks. */
package io.skylite.embedding;

import java.util.regex.Pattern;

/** Region ids such as {@code us-east-1} or {@code us-gov-west-1}; they become part of a host name. */
public final class AwsRegion {

    private static final Pattern REGION = Pattern.compile("[a-z]{2}(-[a-z]+)+-[0-9]{1,2}");

    private AwsRegion() {
    }

    public static boolean isValid(String region) {
        return region != null && REGION.matcher(region).matches();
    }

    /** Completes a sentence that starts with the caller's name. */
    public static String message() {
        return "requires a valid AWS region in [region], such as [us-east-1]";
    }

    /** @throws IllegalArgumentException if the region is not a valid id */
    public static void validate(String region) {
        if (!isValid(region)) {
            throw new IllegalArgumentException("[" + region + "] is not a valid AWS region; Bedrock " + message());
        }
    }
}
