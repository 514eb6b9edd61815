/*
 * Exposes two checks to a Capacitor web layer. releasePage fetches one fixed HTTPS page with a
 * locked-down OkHttp client and resolves its status and strictly decoded UTF-8 text, or rejects
 * with a short error code. check decides whether Google Play offers an update. It settles with
 * status unavailable and a reason code for a wrong package, a debug build, a non-Play installer, a
 * Play error or a 20-second timeout, and it never rejects. All releasePage calls share one client,
 * whose queued calls are cancelled when the plugin is destroyed.
 */
package com.melrivo.inboard.nativebridge;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@CapacitorPlugin(name = "InBoardAppUpdate")
public final class InBoardAppUpdatePlugin extends Plugin {
	private static final String PLAY_PACKAGE = "com.android.vending";
	private static final String RELEASE_PAGE = "https://release-page.example/app";
	/**
	 * Caps the page body at 1 MiB, checked first against the declared Content-Length and then
	 * against the bytes actually read.
	 */
	private static final int MAX_RELEASE_PAGE_BYTES = 1_048_576;
	/**
	 * No cookies, credentials, cache, retries or redirects, so each response comes from the one
	 * request sent. A call gives up after 15 seconds to connect or between reads, and after 25
	 * seconds overall.
	 */
	private final OkHttpClient releaseClient = new OkHttpClient.Builder()
		.cookieJar(CookieJar.NO_COOKIES)
		.authenticator(Authenticator.NONE)
		.proxyAuthenticator(Authenticator.NONE)
		.followRedirects(false)
		.followSslRedirects(false)
		.retryOnConnectionFailure(false)
		.cache(null)
		.connectTimeout(15, TimeUnit.SECONDS)
		.readTimeout(15, TimeUnit.SECONDS)
		.callTimeout(25, TimeUnit.SECONDS)
		.build();

	/**
	 * Writes into the object it is given, so fields already on it, such as packageId and
	 * currentVersion, stay in the reply.
	 */
	private static JSObject unavailable(final JSObject base, final String reason) {
		return base.put("checked", false).put("status", "unavailable").put("reasonCode", reason);
	}

	@PluginMethod
	public void releasePage(final PluginCall call) {
		final InBoardEnvironment environment;
		try {
			// Any failure to load the environment rejects without fetching, and only the
			// production namespace may reach the release page.
			environment = InBoardEnvironment.load(getContext());
		} catch (final Exception ignored) {
			call.reject("INVALID_ENVIRONMENT", "INVALID_ENVIRONMENT");
			return;
		}
		if (!"inboard-v2-production".equals(environment.namespace)) {
			call.reject("NOT_PRODUCTION", "NOT_PRODUCTION");
			return;
		}
		final Request request = new Request.Builder()
			.url(RELEASE_PAGE)
			.header("Accept", "text/html")
			.header("Cache-Control", "no-cache")
			.build();
		try {
			// enqueue runs the request on OkHttp's dispatcher threads, and onFailure or onResponse
			// settles the call. A RuntimeException thrown while enqueuing gets the same code as a
			// failed request.
			releaseClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(final Call ignored, final IOException error) {
					// Lookup, connect, routing and timeout errors become NETWORK_UNAVAILABLE so
					// the caller can tell them apart from other I/O failures.
					final String code = error instanceof UnknownHostException || error instanceof ConnectException ||
						error instanceof NoRouteToHostException || error instanceof SocketTimeoutException
						? "NETWORK_UNAVAILABLE"
						: "HTTP_REQUEST_FAILED";
					call.reject(code, code);
				}

				@Override
				public void onResponse(final Call ignored, final Response response) {
					try {
						final ResponseBody body = response.body();
						try {
							// With redirects off, a 3xx arrives as the response itself and is
							// refused here. So is any response whose request URL differs from the
							// one built above.
							if (response.isRedirect() || !response.request().url().equals(request.url())) {
								call.reject("REDIRECT_BLOCKED", "REDIRECT_BLOCKED");
								return;
							}
							// contentLength is -1 when the length is unknown, which passes here;
							// the read loop still enforces the cap.
							if (body == null || body.contentLength() > MAX_RELEASE_PAGE_BYTES) {
								call.reject("INVALID_RESPONSE", "INVALID_RESPONSE");
								return;
							}
							final ByteArrayOutputStream output = new ByteArrayOutputStream();
							try (final InputStream input = body.byteStream()) {
								final byte[] buffer = new byte[8192];
								int read;
								while ((read = input.read(buffer)) != -1) {
									// Compares against the remaining room instead of adding, so
									// the sum cannot overflow. For example, with 1,046,528 bytes
									// stored, a read of 2,048 fits exactly and any larger read
									// rejects.
									if (read > MAX_RELEASE_PAGE_BYTES - output.size()) {
										call.reject("RESPONSE_TOO_LARGE", "RESPONSE_TOO_LARGE");
										return;
									}
									output.write(buffer, 0, read);
								}
							}
							// Malformed or unmappable bytes throw CharacterCodingException instead
							// of being replaced, and the outer catch reports that as
							// HTTP_REQUEST_FAILED.
							final String text = StandardCharsets.UTF_8.newDecoder()
								.onMalformedInput(CodingErrorAction.REPORT)
								.onUnmappableCharacter(CodingErrorAction.REPORT)
								.decode(ByteBuffer.wrap(output.toByteArray()))
								.toString();
							// Non-2xx replies still resolve; ok and status let the caller decide.
							call.resolve(new JSObject()
								.put("ok", response.isSuccessful())
								.put("status", response.code())
								.put("text", text));
						} finally {
							// Runs on every path, including the early rejections above.
							if (body != null) {
								body.close();
							}
						}
					} catch (final Exception error) {
						call.reject("HTTP_REQUEST_FAILED", "HTTP_REQUEST_FAILED");
					}
				}
			});
		} catch (final RuntimeException ignored) {
			call.reject("HTTP_REQUEST_FAILED", "HTTP_REQUEST_FAILED");
		}
	}

	@Override
	protected void handleOnDestroy() {
		// Hands cancelling and connection eviction to the dispatcher's executor, so they do not
		// run on the thread that destroys the plugin.
		releaseClient.dispatcher().executorService().execute(() -> {
			releaseClient.dispatcher().cancelAll();
			releaseClient.connectionPool().evictAll();
		});
	}

	@PluginMethod
	public void check(final PluginCall call) {
		final String packageName = getContext().getPackageName();
		final JSObject result = new JSObject().put("packageId", packageName);
		final long currentVersionCode;
		try {
			// Only these two package ids go on to be checked; any other id resolves as
			// identity-mismatch before the package manager is queried.
			if (!packageName.equals("com.melrivo.inboard.basic") &&
				!packageName.equals("com.melrivo.inboard.ogretmen")) {
				call.resolve(unavailable(result, "identity-mismatch"));
				return;
			}
			final PackageManager packageManager = getContext().getPackageManager();
			final PackageInfo info =
				packageManager.getPackageInfo(packageName, 0);
			// getLongVersionCode exists from API 28; older releases fall back to the int
			// versionCode.
			currentVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? info.getLongVersionCode()
				: info.versionCode;
			result.put("currentVersion", info.versionName).put("currentVersionCode", currentVersionCode);
			// Debuggable builds report debug-build without querying Play.
			if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				call.resolve(unavailable(result, "debug-build"));
				return;
			}
			// getInstallSourceInfo is used from API 30 onward. A null installer fails the equality
			// test below and resolves as not-installed-from-play.
			final String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? packageManager.getInstallSourceInfo(packageName).getInstallingPackageName()
				: packageManager.getInstallerPackageName(packageName);
			if (!PLAY_PACKAGE.equals(installer)) {
				call.resolve(unavailable(result, "not-installed-from-play"));
				return;
			}

			// Whichever of the timeout, success or failure fires first settles the call.
			final AtomicBoolean settled = new AtomicBoolean(false);
			// The timeout is posted on the main looper and removed by whichever listener wins.
			// compareAndSet lets only the first of the three paths resolve, so a Play answer
			// arriving after 20 seconds is dropped.
			final Handler timeoutHandler = new Handler(Looper.getMainLooper());
			final Runnable timeout = () -> {
				if (settled.compareAndSet(false, true))
					call.resolve(unavailable(result, "play-timeout"));
			};
			timeoutHandler.postDelayed(timeout, 20_000L);
			try {
				AppUpdateManagerFactory.create(getContext())
					.getAppUpdateInfo()
					.addOnSuccessListener(updateInfo -> {
						if (!settled.compareAndSet(false, true)) return;
						timeoutHandler.removeCallbacks(timeout);
						// The Play answer must describe this same package.
						if (!packageName.equals(updateInfo.packageName())) {
							call.resolve(unavailable(result, "identity-mismatch"));
							return;
						}
						final int availability = updateInfo.updateAvailability();
						// An update counts only if Play reports it available or already in
						// progress and its version code is above the installed one. Installed 41
						// and offered 42 gives available, while offered 41 falls to
						// play-availability-unknown.
						if (availability == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
							call.resolve(result.put("checked", true).put("status", "current"));
						} else if ((availability == UpdateAvailability.UPDATE_AVAILABLE ||
							availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) &&
							updateInfo.availableVersionCode() > currentVersionCode) {
							call.resolve(result.put("checked", true).put("status", "available")
								.put("availableVersionCode", updateInfo.availableVersionCode()));
						} else {
							call.resolve(unavailable(result, "play-availability-unknown"));
						}
					}).addOnFailureListener(error -> {
						if (!settled.compareAndSet(false, true)) return;
						timeoutHandler.removeCallbacks(timeout);
						// Three Play install error codes get their own reason. Every other error,
						// including failures that are not InstallException, becomes
						// play-unavailable.
						final String reason = error instanceof InstallException
							? (((InstallException)error).getErrorCode() == InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND
								? "play-store-not-found"
								: ((InstallException)error).getErrorCode() == InstallErrorCode.ERROR_API_NOT_AVAILABLE
									? "play-api-unavailable"
									: ((InstallException)error).getErrorCode() == InstallErrorCode.ERROR_APP_NOT_OWNED
										? "app-not-owned"
										: "play-unavailable")
							: "play-unavailable";
						call.resolve(unavailable(result, reason));
					});
			} catch (final Exception ignored) {
				// If creating the manager or adding listeners throws, the timeout is removed and
				// the call settles here unless another path already did.
				timeoutHandler.removeCallbacks(timeout);
				if (settled.compareAndSet(false, true))
					call.resolve(unavailable(result, "play-unavailable"));
			}
		} catch (final Exception ignored) {
			// Package lookup errors resolve as app-info-unavailable, keeping whatever fields
			// result already holds.
			call.resolve(unavailable(result, "app-info-unavailable"));
		}
	}
}
