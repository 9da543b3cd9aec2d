/*
 * Lets tab and group activities run under Robolectric as they do on a device. prepare() reads the
 * current application, so the application must already exist when it is called. It then rewires
 * three things the LocalActivityManager path relies on: each activity's shadow parent, the
 * thread's system context and that context's package manager. The nested shadows declare no
 * methods, so calls on tab activities, activity groups, tab hosts, tab specs and view animators
 * reach the framework's own code.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Makes Robolectric, the app's host here, run tabs and tab groups as a device does. Its own shadows
 * of TabActivity, ActivityGroup, TabHost and ViewAnimator only record calls; the shadows below
 * (named in robolectric.properties) let the framework's code run instead.
 */
public final class Host {

	/**
	 * The LocalActivityManager launches embedded activities through ActivityThread, which on SDK 35
	 * asks the system context's package manager for the SDK sandbox's package.
	 */
	static void prepare() {
		Application application = RuntimeEnvironment.getApplication();
		// Robolectric answers getParent() from its shadow: give it the parent the activity got.
		application.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy
				.newProxyInstance(Host.class.getClassLoader(),
						new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
							// The proxy implements every callback but acts only on
							// onActivityPreCreated; all the interface's methods are void, so
							// returning null for the rest is harmless.
							if (method.getName().equals("onActivityPreCreated")) {
								// The framework's attach sets mParent before the pre-create
								// callback fires, so the field already holds the embedding group,
								// or null for a top-level activity.
								Activity parent = ReflectionHelpers.getField(args[0], "mParent");
								Shadows.shadowOf((Activity) args[0]).setParent(parent);
							}
							return null;
						}));
		// The application's base context becomes the system context, so the package manager
		// patched below is the one ActivityThread consults.
		Context system = application.getBaseContext();
		ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext", system);
		PackageManager pm = system.getPackageManager();
		// mPM is the interface object the package manager delegates to; replacing it lets one
		// method be answered without touching the rest.
		final Object real = ReflectionHelpers.getField(pm, "mPM");
		// Only getSdkSandboxPackageName gets a fixed package name; every other call is forwarded
		// to the real object with its own arguments.
		InvocationHandler handler = (proxy, method, args) ->
				method.getName().equals("getSdkSandboxPackageName") ? "com.android.sdksandbox"
						: method.invoke(real, args);
		// The proxy implements all of the real object's interfaces, so it fits the declared type
		// of the mPM field.
		ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(real.getClass().getClassLoader(),
				real.getClass().getInterfaces(), handler));
	}

	/**
	 * Each empty shadow adds no implementation, so Robolectric runs the real method bodies, while
	 * extending the stock base shadows keeps their shared tracking.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * TabSpec is not a view, so its shadow extends nothing.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}
}
