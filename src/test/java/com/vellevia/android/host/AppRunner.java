/*
 * Runs each test method in its own Robolectric sandbox while keeping the local server classes
 * outside it, by adjusting only the per-method class-loader configuration.
 */
package com.vellevia.android.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with a fresh process for each test, as Android gives an app after it is killed: each test gets
 * its own sandbox, so the app's static state (caches, singletons, open databases) starts anew. The local
 * servers are left to the system class loader, so one instance serves the whole run.
 */
public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.vellevia.stubs.server")
				.doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
				.build();
	}
}
