/*
 * Keeps the registered users for internal use: lookup by id, listing, registration and log-off, an
 * observable that announces logged-off users, and a wait for a logon still in progress.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.util.List;

import net.dalsalix.mc.model.InternalUser;

public interface InternalUserManager {

    Observable<InternalUser> getLogoffObservable();

    InternalUser getUserById(String userId);

    List<InternalUser> getUsers();

    boolean hasUsers();

    Promise<Void> logOff(String userId, CancellationToken token);

    Promise<InternalUser> registerUserAsync(InternalUser user, CancellationToken token);

    Promise<Void> waitForPendingLogonAsync(CancellationToken token);
}
