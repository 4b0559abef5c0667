/*
 * Static helpers for logging through the global java.util.logging logger, resolving configured
 * paths, and reading jar manifests and classpath resources. logException and logInfo forward to a
 * LogSink, which writes to the global logger. setupLogging attaches a console or rotating file
 * handler to that logger.
 */
package com.mirivia.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;

import javax.swing.filechooser.FileSystemView;

public final class SystemHelper
{
	static
	{
		// Loading the bundle during class initialisation makes a missing Res bundle fail here with
		// MissingResourceException.
		ResourceBundle.getBundle("com.mirivia.utils.Res");
	}

	private static Logger log = Logger.getGlobal();
	private static LogSink sink = new LogSink();

	public static void logException(final Throwable e)
	{
		sink.logException(e);
	}

	public static void logInfo(final String msg, final Object... params)
	{
		sink.logInfo(msg, params);
	}

	public static class LogSink
	{
		public void logException(final Throwable e)
		{
			// Exceptions are logged at FINE with an empty message, so only loggers and handlers
			// that admit FINE show them.
			log.log(Level.FINE, "", e);
		}

		public void logInfo(final String msg, final Object... params)
		{
			log.log(Level.INFO, msg, params);
		}

		LogSink()
		{
		}
	}

	public static File resolvePath(final String path) throws IOException
	{
		// A system preference keyed by the raw path overrides it; otherwise the first %HOME
		// becomes the default user directory.
		final String v = Preferences.systemRoot().get(path, null);
		if (v != null)
			return new File(v);

		// quoteReplacement stops backslashes or dollar signs in the directory from being read as
		// replacement syntax.
		return new File(path.replaceFirst("%HOME", Matcher.quoteReplacement(FileSystemView.getFileSystemView().getDefaultDirectory().getCanonicalPath())));
	}

	public static String readManifestVersion(final File path)
	{
		try (JarFile jarFile = new JarFile(path))
		{
			final Manifest manifest = jarFile.getManifest();
			if (manifest == null)
				return null;
			return manifest.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION);

		} catch (IOException ignore)
		{
		}
		return null;
	}

	public static void setupLogging(final String logPath, final String logName) throws IOException
	{
		log = Logger.getGlobal();

		final StreamHandler logStream;
		if (logName == null)
			logStream = new ConsoleHandler();
		else
		{
			final File logPathF = new File(logPath, "log");
			if (!logPathF.exists())
				logPathF.mkdirs();
			// %g numbers the generations: each file holds up to 100000 bytes, 20 are kept, and a
			// new run appends.
			logStream = new FileHandler(new File(logPathF, logName + "%g.log").getCanonicalPath(), 100000, 20, true);
		}

		logStream.setFormatter(new SimpleFormatter());
		log.addHandler(logStream);
		log.setLevel(Level.ALL);
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public final void run()
			{
				// Resetting closes the handlers at exit, so the file handler flushes.
				LogManager.getLogManager().reset();
			}
		});
	}

	public static String readResource(final String resPath)
	{
		final StringBuilder sb = new StringBuilder();

		try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resPath); BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
		{
			String line;
			// Lines are joined without separators; on an IOException the text read so far is
			// returned.
			while ((line = reader.readLine()) != null)
				sb.append(line);
		} catch (IOException ignored)
		{
		}

		return sb.toString();
	}
}
