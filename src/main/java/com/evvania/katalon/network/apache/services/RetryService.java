/*
 * Runs a caller's action either once or under a Failsafe retry policy that retries one exception
 * type until a total time limit passes, waiting a delay plus random jitter between attempts.
 * Callers get the shared instance from getInstance, then call invoke with optional RetryOptions.
 * When the options are null, the defaults below apply and retrying is on.
 */
package com.evvania.katalon.network.apache.services;

import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.network.core.model.RetryOptions;
import com.evvania.katalon.network.core.services.IRetryService;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;
import dev.failsafe.RetryPolicyBuilder;
import dev.failsafe.function.CheckedRunnable;

import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Objects;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

@Creatable
@Singleton
public class RetryService implements IRetryService {

    private final boolean DEFAULT_ENABLE_RETRY = true;

    /**
     * 3 * 60 * 1000 = 180000 ms, which is three minutes of total retrying. The long cast makes the
     * last multiplication run in long.
     */
    private final Duration DEFAULT_RETRY_MAX_DURATION_IN_MILLIS = Duration
            .ofMillis(3 * 60 * (long) 1_000);

    /**
     * 120000 ms, which is two minutes between attempts.
     */
    private final Duration DEFAULT_RETRY_INTERVAL_IN_MILLIS = Duration
            .ofMillis(2 * 60 * (long) 1_000);

    /**
     * 60000 ms, so each wait of two minutes can vary by up to one minute either way.
     */
    private final Duration DEFAULT_RETRY_MAX_JITTER_IN_MILLIS = Duration
            .ofMillis(1 * 60 * (long) 1_000);

    private static IRetryService instance;

    public static IRetryService getInstance() {
        // The instance is built on the first call from the OSGi bundle's service context through
        // Eclipse injection, then reused.
        if (Objects.isNull(instance)) {
            final BundleContext bundleContext = FrameworkUtil
                    .getBundle(RetryService.class).getBundleContext();
            final IEclipseContext context = EclipseContextFactory
                    .getServiceContext(bundleContext);
            instance = ContextInjectionFactory.make(RetryService.class, context);
        }
        return instance;
    }
    
    /**
     * Logs the failure and rethrows the same throwable, so the caller of the no-retry path still
     * sees the original error.
     */
    private void executeRunnable(CheckedRunnable runnable) throws Throwable {
        try {
            runnable.run();
        } catch (Throwable e) {
            LogUtil.logError(e, "Invoking the method has error");
            throw e;
        }
    }
    

    public <T> void invoke(Class<? extends Throwable> exceptionType,
            CheckedRunnable runnable, RetryOptions<?> options) throws Throwable {
        
        boolean enableRetry = DEFAULT_ENABLE_RETRY;
        Duration retryMaxDuration = DEFAULT_RETRY_MAX_DURATION_IN_MILLIS;
        Duration retryInterval = DEFAULT_RETRY_INTERVAL_IN_MILLIS;
        Duration retryMaxJitter = DEFAULT_RETRY_MAX_JITTER_IN_MILLIS;
        
        // Non-null options replace all four defaults at once. No single value falls back to its
        // default.
        if (options != null) {
            enableRetry = options.isEnableRetry();
            retryMaxDuration = options.getRetryMaxDuration();
            retryInterval = options.getRetryInterval();
            retryMaxJitter = options.getRetryMaxJitter();
        }
        
        // With retry off the runnable gets exactly one attempt.
        if (!enableRetry) {
            executeRunnable(runnable);
            return;
        }

        // -1 means unlimited attempts; retrying is bounded by the max duration
        RetryPolicyBuilder<Object> retryPolicyBuilder = RetryPolicy.builder()
                .handle(exceptionType).withMaxRetries(-1)
                .withMaxDuration(retryMaxDuration)
                .withDelay(retryInterval).withJitter(retryMaxJitter);
        // Listeners are attached only when options are supplied.
        if (options != null) {
            retryPolicyBuilder
                    .onFailedAttempt(options.getOnFailedAttemptListener())
                    .onRetriesExceeded(options.getOnRetriesExceededListener())
                    .onRetry(options.getOnRetryListener());
        }
        RetryPolicy<Object> retryPolicy = retryPolicyBuilder.build();

        // Blocks the calling thread until the runnable succeeds, fails with an exception the
        // policy does not handle, or runs past the max duration.
        Failsafe.with(retryPolicy).run(runnable);
    }

}
