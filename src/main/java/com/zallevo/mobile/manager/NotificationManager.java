/*
 * Declares one server-polling operation, completing through a promise that the caller can cancel
 * with a token.
 */
package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Acts on the notifications that the server holds for the users' mobiles.
 */
public interface NotificationManager {

    Promise<Void> pollForNotificationsAsync(CancellationToken cancellationToken);
}
