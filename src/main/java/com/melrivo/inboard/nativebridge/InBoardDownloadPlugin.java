/*
 * Bridges file downloads between the web layer and an InBoardDownloadTransport, turning its
 * callbacks into progress events, resolved sizes and coded rejections. load hands the environment
 * to the static InBoardDownloadPolicy and builds the transport on the app files directory. If that
 * fails, the transport stays null and both download and cancel reject with INVALID_ARGUMENT. The
 * transport is closed when the plugin is destroyed.
 */
package com.melrivo.inboard.nativebridge;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "InBoardDownload")
public final class InBoardDownloadPlugin extends Plugin {
	private InBoardDownloadTransport transport;

	@Override
	public void load() {
		try {
			final InBoardEnvironment environment = InBoardEnvironment.load(getContext());
			InBoardDownloadPolicy.configure(environment);
			transport = new InBoardDownloadTransport(getContext().getFilesDir());
		} catch (final Exception error) {
			transport = null;
		}
	}

	@PluginMethod
	public void getDataRoot(final PluginCall call) {
		// Works even if load failed, since it only formats the EysisREPO directory under filesDir.
		final JSObject result = new JSObject()
			.put("uri", InBoardDownloadPolicy.dataRoot(getContext().getFilesDir()));
		call.resolve(result);
	}

	@PluginMethod
	public void download(final PluginCall call) {
		// maxBytes is read raw so that a non-number is rejected here instead of being coerced; id,
		// url and relativePath are passed on as given.
		final Object maxBytesValue = call.getData().opt("maxBytes");
		if (!(maxBytesValue instanceof Number) || transport == null) {
			call.reject("INVALID_ARGUMENT", "INVALID_ARGUMENT");
			return;
		}
		final String id = call.getString("id");
		transport.download(
			id, call.getString("url"), call.getString("relativePath"), ((Number)maxBytesValue).doubleValue(),
			new InBoardDownloadTransport.Callback() {
				@Override
				public void progress(final long received, final long total) {
					// Each event carries the download id so listeners can tell concurrent
					// downloads apart.
					notifyListeners("progress", new JSObject().put("id", id)
						.put("received", received).put("total", total));
				}

				@Override
				public void success(final long size) {
					call.resolve(new JSObject().put("size", size));
				}

				@Override
				public void failure(
					final String code,
					final int httpStatus,
					final long received,
					final long maxBytes) {
					final JSObject data = new JSObject()
						.put("received", received)
						.put("maxBytes", maxBytes);
					// A status of 0 means no HTTP status applies, so the field appears only for
					// real codes.
					if (httpStatus > 0)
						data.put("httpStatus", httpStatus);
					call.reject(code, code, data);
				}
			});
	}

	@PluginMethod
	public void cancel(final PluginCall call) {
		final String id = call.getString("id");
		// Reads the field once so the null check and the call use the same instance. The id must
		// match the pattern the policy applies to downloads.
		final InBoardDownloadTransport current = transport;
		if (id == null || !id.matches("[a-zA-Z0-9-]{1,100}") || current == null) {
			call.reject("INVALID_ARGUMENT", "INVALID_ARGUMENT");
			return;
		}
		// Resolves only when the transport runs this completion callback.
		current.cancel(id, () ->
			call.resolve(new JSObject().put("canceled", true)));
	}

	@Override
	protected void handleOnDestroy() {
		final InBoardDownloadTransport current = transport;
		if (current != null)
			current.close();
		super.handleOnDestroy();
	}
}
