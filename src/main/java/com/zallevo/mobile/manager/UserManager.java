/*
 * Extends Authenticatable, so a user manager is also the innermost layer of the sign-in chain;
 * logOnAsync yields the user id that logOffAsync, updateAccessToken and getUsers then work with.
 */
package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.List;

import net.dalsalix.mc.auth.Authenticatable;

/**
 * The users signed in on this mobile. Sign-in flows such as the token exchanger link to it.
 */
public interface UserManager extends Authenticatable {

    /**
     * Signs a user in with an access token and registers this mobile; resolves to the user id.
     */
    Promise<String> logOnAsync(String accessToken, CancellationToken cancellationToken);

    /**
     * Removes this mobile from the user on the server and the user from this mobile.
     */
    Promise<Void> logOffAsync(String userId, CancellationToken cancellationToken);

    /**
     * The ids of the signed-in users.
     */
    List<String> getUsers();

    /**
     * Replaces the access token held for an already signed-in user, given by its id; returns
     * nothing to wait on.
     */
    void updateAccessToken(String userId, String accessToken);
}
