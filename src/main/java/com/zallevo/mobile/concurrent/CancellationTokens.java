package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.utils.Holder;

/**
 * Provides methods to access the basic cancellation token implementations.
 */
public class CancellationTokens
{
    /**
     * Returns a cancellation token that cannot be canceled.
     */
    public static CancellationToken None = new CancellationToken()
    {
        @Override
        public boolean isCancellationRequested()
        {
            return false;
        }

        // Both register overloads return this one shared registration. Closing it does nothing,
        // because this token never fires and never keeps a callback.
        private final CancellationTokenRegistration registration = () -> {
        };

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> callback)
        {
            return registration;
        }

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> callback, boolean useSynchronizationContext)
        {
            return registration;
        }

        @Override
        public void throwIfCancellationRequested()
        {
            // No-op
        }
    };

    /**
     * Creates a cancellation token that combines multiple cancellation tokens using the logical "or" operator.
     *
     * @param cancellationTokens Cancellation tokens to be combined.
     */
    public static CancellationToken any(CancellationToken... cancellationTokens)
    {
        // The combined token counts as cancelled as soon as any source token is. With no tokens it
        // is never cancelled, and its registrations close an empty list.
        return new CancellationToken()
        {
            @Override
            public boolean isCancellationRequested()
            {
                for (CancellationToken cancellationToken : cancellationTokens)
                {
                    if (cancellationToken.isCancellationRequested())
                    {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public CancellationTokenRegistration register(Action<? extends RuntimeException> callback)
            {
                // The one-argument overload always asks the source tokens to use the
                // synchronization context.
                return register(callback, true);
            }

            @Override
            public CancellationTokenRegistration register(final Action<? extends RuntimeException> callback, boolean useSynchronizationContext)
            {
                // Every source token gets the same wrapper, so the callback runs at most once even
                // when several sources cancel. The flag is checked and set under its own lock, but
                // the callback runs outside that lock.
                final Holder<Boolean> hasBeenInvoked = new Holder<>(false);
                final Action invokeOnce = () ->
                {
                    synchronized (hasBeenInvoked)
                    {
                        if (hasBeenInvoked.value)
                        {
                            return;
                        }

                        hasBeenInvoked.value = true;
                    }

                    callback.invoke();
                };

                final List<CancellationTokenRegistration> registrations = new ArrayList<>(cancellationTokens.length);

                for (CancellationToken cancellationToken : cancellationTokens)
                {
                    registrations.add(cancellationToken.register(invokeOnce, useSynchronizationContext));
                }

                // Closing the combined registration closes each source registration in the order
                // the tokens were passed.
                return () ->
                {
                    for (CancellationTokenRegistration registration : registrations)
                    {
                        registration.close();
                    }
                };
            }

            @Override
            public void throwIfCancellationRequested()
            {
                // Throws for the first cancelled source token in argument order. Later tokens are
                // not checked.
                for (CancellationToken cancellationToken : cancellationTokens)
                {
                    cancellationToken.throwIfCancellationRequested();
                }
            }
        };
    }

    /**
     * Creates a cancellation token that times out after the specified time span.
     */
    public static CancellationToken fromTimeout(int millisToCancellation)
    {
        // Only zero takes this path, and nothing is scheduled for it. Any other value, negative
        // included, goes to the scheduler.
        if (millisToCancellation == 0)
        {
            // Create a cancellation token that is already cancelled.
            CancellationTokenSource cancellationTokenSource = new CancellationTokenSource(true);
            return cancellationTokenSource.getToken();
        }
        else
        {
            final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

            // Cancellation is posted on the calling thread's current scheduler. If the post is
            // refused, the method throws instead of returning a token that would never cancel.
            if (!AsyncSchedulers.current().postDelayed(() -> {
                    cancellationTokenSource.requestCancellation();
                },
                millisToCancellation))
            {
                // The cancellation could not be scheduled.
                throw new RejectedExecutionException();
            }

            return cancellationTokenSource.getToken();
        }
    }

    /**
     * Creates a cancellation token from another that times out after the specified time span.
     *
     * @param cancellationToken The token that is used to create the returned cancellation token.
     * @param millisToCancellation The time span in milliseconds to create the timeout from.
     */
    public static CancellationToken withTimeout(CancellationToken cancellationToken, int millisToCancellation)
    {
        // Negative spans are rejected here. A span of zero makes the combined token cancelled at
        // once.
        if (millisToCancellation < 0)
        {
            throw new IllegalArgumentException();
        }

        return any(cancellationToken, fromTimeout(millisToCancellation));
    }
}
