package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.lang.reflect.Type;

import net.dalsalix.mc.rest.HttpRequest;

/**
 * Executes REST calls as a user; a null user id calls unauthenticated.
 */
public interface UserRestHandler {

    <TIn, TOut> Promise<TOut> executeRequest(String userId, String uri, HttpRequest.HttpMethod method, TIn requestObject,
                                             Type returnType, CancellationToken cancellationToken);
}
