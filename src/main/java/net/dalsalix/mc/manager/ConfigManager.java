/*
 * Declares one asynchronous configuration refresh that a token can cancel.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

public interface ConfigManager {

    Promise<Void> updateConfigAsync(CancellationToken cancellationToken);
}
