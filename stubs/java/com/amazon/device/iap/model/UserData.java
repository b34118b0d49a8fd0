// Stand-in for the com.amazon.device.iap in-app purchasing SDK (not on any registry here):
// the signed-in store user; the app uses its text form as the user id.
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return userId;
    }
}
