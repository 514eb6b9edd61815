/*
 * Holds the checks and file creation behind downloads. url accepts only HTTPS links to hosts
 * listed in the environment, and arguments validates the id, the size limit and the relative path.
 * createTarget opens a new file under filesDir/EysisREPO by walking directories through
 * descriptors, each opened with O_NOFOLLOW relative to its parent. The environment is static state
 * set by configure, and both url and arguments fail until it is set. Target.finish either syncs
 * and keeps the file or deletes it.
 */
package com.melrivo.inboard.nativebridge;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class InBoardDownloadPolicy {
	/**
	 * 512 MiB (536,870,912 bytes), the upper bound for a caller's maxBytes.
	 */
	static final long MAX_BYTES = 512L * 1024L * 1024L;
	/**
	 * volatile, so an environment set during load is visible to the threads that validate later.
	 */
	private static volatile InBoardEnvironment environment;

	static void configure(final InBoardEnvironment loadedEnvironment) {
		environment = loadedEnvironment;
	}

	static String url(final String value) throws Failure {
		try {
			final URI uri = new URI(value);
			final String host = uri.getHost();
			if (!"https".equalsIgnoreCase(uri.getScheme()) ||
				host == null || environment == null || !environment.hosts.contains(host.toLowerCase(Locale.ROOT)) ||
				uri.getRawUserInfo() != null || uri.getRawFragment() != null ||
				uri.getPort() != -1 && uri.getPort() != 443) {
				throw new Failure("UNTRUSTED_URL");
			}
			// Returns the ASCII form, with non-ASCII characters percent-encoded.
			return uri.toASCIIString();
		} catch (final Failure error) {
			throw error;
		} catch (final Exception ignored) {
			throw new Failure("UNTRUSTED_URL");
		}
	}

	static void arguments(final String id, final String path, final double maxBytes) throws Failure {
		// maxBytes must be a finite whole number from 1 to MAX_BYTES, so 1.5, NaN and 0 all fail.
		if (id == null || !id.matches("[a-zA-Z0-9-]{1,100}") || !Double.isFinite(maxBytes) ||
			maxBytes != Math.floor(maxBytes) || maxBytes < 1 || maxBytes > MAX_BYTES) {
			throw new Failure("INVALID_ARGUMENT");
		}
		// The path must start with the namespace and a slash, stay within 1024 chars, and contain
		// no control characters, DEL, backslash or colon.
		if (environment == null || path == null || !path.startsWith(environment.namespace + "/") ||
			path.length() > 1024 || path.startsWith("EysisREPO/") ||
			path.chars().anyMatch(character -> character < 32 || character == 127 ||
				character == '\\' || character == ':') ||
				path.startsWith("/")) {
			throw new Failure("INVALID_PATH");
		}
		// The -1 limit keeps trailing empty segments, so a path ending in a slash or containing //
		// fails. So do . and .. and any segment over 255 UTF-8 bytes.
		for (final String segment : path.split("/", -1)) {
			if (segment.isEmpty() || segment.equals(".") || segment.equals("..") ||
				segment.getBytes(StandardCharsets.UTF_8).length > 255) {
				throw new Failure("INVALID_PATH");
			}
		}
	}

	static String dataRoot(final File filesDir) {
		return Uri.fromFile(new File(filesDir, "EysisREPO")).toString();
	}

	static Target createTarget(final File filesDir, final String relativePath) throws Failure {
		ParcelFileDescriptor parent = null;
		try {
			try {
				// Opens each directory through the descriptor of the one above, closing the old
				// parent as it goes. Directories are never created, so a missing one fails as
				// INVALID_PATH. For example, ns/a/b.bin walks EysisREPO, ns and a, then creates
				// b.bin.
				parent = directory(filesDir.getCanonicalPath());
				final String[] segments = ("EysisREPO/" + relativePath).split("/");
				for (int index = 0; index < segments.length - 1; index++) {
					final ParcelFileDescriptor child = directory(anchor(parent, segments[index]));
					parent.close();
					parent = child;
				}
				final String path = anchor(parent, segments[segments.length - 1]);
				// An existing file fails with EEXIST, reported as DESTINATION_EXISTS; a symlink as
				// the last segment is refused; the new file is owner-only (0600).
				final FileDescriptor descriptor = Os.open(
					path,
					OsConstants.O_WRONLY | OsConstants.O_CREAT | OsConstants.O_EXCL |
						OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC,
					0600);
				// The last parent stays open so the anchored path remains valid for later cleanup.
				return new Target(parent, path, descriptor);
			} catch (final Failure error) {
				throw error;
			} catch (final ErrnoException error) {
				// Other errno values, such as a missing or symlinked directory, become
				// INVALID_PATH.
				throw new Failure(error.errno == OsConstants.EEXIST
					? "DESTINATION_EXISTS" : "INVALID_PATH");
			} catch (final IOException error) {
				throw new Failure("IO_ERROR");
			}
		} catch (final Throwable error) {
			// The parent descriptor is handed over to the target only on success.
			if (parent != null) {
				try {
					parent.close();
				} catch (final IOException ignored) {
				}
			}
			throw error;
		}
	}

	// Addresses a child entry through the already opened directory descriptor.
	private static String anchor(final ParcelFileDescriptor parent, final String segment) {
		return "/proc/self/fd/" + parent.getFd() + "/" + segment;
	}

	/**
	 * Opens the path without following a final symlink and rejects anything that is not a
	 * directory. It returns a duplicate as a ParcelFileDescriptor and closes the raw descriptor.
	 */
	private static ParcelFileDescriptor directory(
		final String path) throws ErrnoException, IOException {
		final FileDescriptor descriptor = Os.open(
			path,
			OsConstants.O_RDONLY | OsConstants.O_NONBLOCK |
				OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC,
			0);
		try {
			if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode))
				throw new Failure("INVALID_PATH");
			return ParcelFileDescriptor.dup(descriptor);
		} finally {
			Os.close(descriptor);
		}
	}

	/**
	 * Carries a short error code as its message, plus an HTTP status that stays 0 when none
	 * applies.
	 */
	static final class Failure extends IOException {
		final String code;
		final int httpStatus;

		Failure(final String code) {
			this(code, 0);
		}

		Failure(final String code, final int httpStatus) {
			super(code);
			this.code = code;
			this.httpStatus = httpStatus;
		}
	}

	/**
	 * Owns the output stream, the raw descriptor, the anchored path and the parent directory
	 * descriptor until finish runs.
	 */
	static final class Target {
		final FileOutputStream output;
		private final ParcelFileDescriptor parent;
		private final String anchoredPath;
		private final FileDescriptor descriptor;

		Target(final ParcelFileDescriptor parent, final String anchoredPath,
			final FileDescriptor descriptor) {
			this.parent = parent;
			this.anchoredPath = anchoredPath;
			this.descriptor = descriptor;
			this.output = new FileOutputStream(descriptor);
		}

		/**
		 * Syncs only when success is true. A false success, or any failure to sync or close,
		 * deletes the file through its anchored path, ignoring a file that is already gone. The
		 * parent is closed last, and the most recently recorded error is thrown.
		 */
		void finish(final boolean success) throws IOException {
			IOException first = null;
			boolean retained = success;
			if (retained) {
				try {
					output.getFD().sync();
				} catch (final IOException error) {
					retained = false;
					first = error;
				}
			}
			try {
				output.close();
			} catch (final IOException error) {
				retained = false;
				first = error;
			}
			try {
				Os.close(descriptor);
			} catch (final ErrnoException error) {
				retained = false;
				first = new IOException("TEMP_CLOSE_FAILED");
			}
			// A file that was not fully written is removed again.
			if (!retained) {
				try {
					Os.remove(anchoredPath);
				} catch (final ErrnoException error) {
					if (error.errno != OsConstants.ENOENT)
						first = new IOException("TEMP_CLEANUP_FAILED");
				}
			}
			try {
				parent.close();
			} catch (final IOException error) {
				first = error;
			}
			if (first != null)
				throw first;
		}
	}
}
