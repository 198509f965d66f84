// Stand-in for Play Games' FriendsResolutionRequiredException: friends' list needs the player's consent.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class FriendsResolutionRequiredException extends ResolvableApiException {
    public FriendsResolutionRequiredException(Status status) {
        super(status);
    }
}
