/*
 * Command-line entry point that turns arguments into a run of an XML-defined command tree. main
 * parses the arguments into a CommandLineOption and, if a log property file is given, configures
 * log4j from it. doProcess then builds a Digester from classpath rules, validates and parses the
 * config file into a StickerCommand, and executes that root against a CommandRunnerImpl. The
 * static debug flag is copied from the parsed root, so it is readable through isDebug only after
 * parsing. The instance is also the SAX ErrorHandler: errors and fatal errors end the process with
 * status 1, and warnings are ignored.
 */
package net.pelvonix.sticker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.pelvonix.sticker.commands.StickerCommand;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;
import net.pelvonix.sticker.commands.util.Messages;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * このクラスはコマンドライン用のエントリポイントです。
 */
public class Sticker implements ErrorHandler {
	
	/**
	 * Static so isDebug can be read without an instance; it stays false until doProcess copies the
	 * root command's setting.
	 */
	private static boolean debug = false;

	/**
	 * デバッグオプションの状態を返します。
	 * @return true : デバッグが有効です。
	 */
	public static boolean isDebug() {
		return debug;
	}

	/**
	 * 現在のバージョンを指定します。
	 */
	public static final String VERSION = Messages.getString("sticker.version"); //$NON-NLS-1$
	private final Log log = LogFactory.getLog(Sticker.class);

	/**
	 * コマンドラインから起動します。
	 * @param args
	 * @throws Exception
	 */
	public static void main(final String[] args) throws Exception {
		// Exit codes: 0 on success or on an explicit help request, and 1 on any other failure.
		final Sticker instance = new Sticker();
		try {

			final CommandLineOption opts = instance.parseCommandLineOption(args);
			// Log configuration is applied before doProcess, so doProcess's start and finish
			// messages go through it.
			if (opts.isLogPropertyFileSet()) {
				PropertyConfigurator.configure(opts.getLogPropertyFile().toURL());
			}
			// The data file is null when the serialize option is absent, and doProcess picks the
			// runner constructor on that.
			instance.doProcess(opts.getConfigFile(),opts.getHsqldbDataFile());
			System.exit(0);
			
		} catch (final ParseException pe) {
			instance.showHelp(pe);
			// An empty message marks an explicit help request. For example, "-h" throws
			// ParseException("") and exits 0, while a missing config path carries a message and
			// exits 1.
			System.exit(StringUtils.isEmpty(pe.getMessage()) ? 0 : 1);
		}catch (final Exception e) {
			System.out.println(e);
			System.exit(1);
		}
	}

	/**
	 * デバッグオプションを設定します。
	 * @param debug
	 */
	static void setDebug(final boolean debug) {
		Sticker.debug = debug;
	}
	
	/**
	 * コマンドラインのオプション定義
	 * @return
	 */
	private Options createCommandLineOptions() {
		// Option letters and names come from Messages, so parseCommandLineOption must test them
		// under the same keys. Help takes no argument; log and serialize each take one.
		final Options options = new Options();
		Option opt = null;

		opt = new Option(Messages.getString("sticker.help.cmd.short.help"), Messages.getString("sticker.help.cmd.long.help"), false, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Messages.getString("sticker.help.cmd.helpmessage")); //$NON-NLS-1$
		options.addOption(opt);

		opt = new Option(Messages.getString("sticker.help.cmd.short.log"), Messages.getString("sticker.help.cmd.long.log"), true, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Messages.getString("sticker.help.cmd.logmessage")); //$NON-NLS-1$
		options.addOption(opt);
		
		opt = new Option(Messages.getString("sticker.help.cmd.short.serialize"), Messages.getString("sticker.help.cmd.long.serialize"), true, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Messages.getString("sticker.help.cmd.serializemessage")); //$NON-NLS-1$
		options.addOption(opt);
		
		return options;
	}

	/**
	 * スティッカーのコマンドを実行します。
	 * @param config
	 * @throws Exception
	 */
	private void doProcess(final File config, final File dataFile) throws Exception {

		// Set here so the catch block has a start time even if parsing fails before it is reset
		// below.
		long start=System.currentTimeMillis();
		try {

			// The rule file and the schema are both read from the classpath next to this class.
			final Digester digester = DigesterLoader.createDigester(new InputSource( //
				Sticker.class.getResourceAsStream(Messages.getString("sticker.digesterrulepath")))); //$NON-NLS-1$

			// Routes schema validation problems to error and fatalError below, which exit with
			// status 1 before parse returns.
			digester.setErrorHandler(this);
			// Schema, validation flag and schema language are all set before parse, which is when
			// they take effect.
			digester.setSchema(Sticker.class.getResource(Messages.getString("sticker.schemapath")).toString()); //$NON-NLS-1$
			digester.setValidating(true);
			digester.setSchemaLanguage(Messages.getString("sticker.schemalanguage")); //$NON-NLS-1$

			// The cast requires the digester rules to produce a StickerCommand as the root object.
			final StickerCommand stickerTag = (StickerCommand)digester.parse(config);
			// The flag is copied only after parsing, so isDebug reports false while the config is
			// being read.
			setDebug(stickerTag.isDebug());
			
			// Restarting the clock keeps config parsing out of the elapsed time reported on
			// success.
			start = System.currentTimeMillis();
			// The "kk" pattern prints hours 1 to 24, so midnight appears as 24.
			log.info(new StringBuilder(Messages.getString("sticker.log.info.start")).append( //$NON-NLS-1$
				new SimpleDateFormat("  yyyy/MM/dd kk:mm:ss").format(new Date(start))).toString()); //$NON-NLS-1$
			log.info(new StringBuilder(Messages.getString("sticker.log.info.engineVersion")).append(VERSION).toString()); //$NON-NLS-1$

			// Without a serialize file the default runner is used; otherwise the runner is built
			// with that file.
			if(dataFile == null){
				final CommandRunner runner = new CommandRunnerImpl();
				stickerTag.execute(runner);
			}else{
				final CommandRunner runner = new CommandRunnerImpl(dataFile);
				stickerTag.execute(runner);
			}
			// Elapsed time is truncated to whole seconds: 2500 ms is logged as "(2sec)".
			final long stop = System.currentTimeMillis();
			log.info(new StringBuilder(Messages.getString("sticker.log.info.success")).append( //$NON-NLS-1$
				new SimpleDateFormat("  yyyy/MM/dd kk:mm:ss").format(new Date(stop))).append("(") //$NON-NLS-1$
				.append((stop - start) / 1000)
				.append("sec") //$NON-NLS-1$
				.append(")") //$NON-NLS-1$
				.toString());

		} catch (final Exception e) {
			// Both fields default to the "unknown" text. Only a CommandExecutionException that
			// carries a cause command replaces them.
			String causeCommand = Messages.getString("sticker.log.error.unknown"); //$NON-NLS-1$
			String causeCommandName = Messages.getString("sticker.log.error.unknown"); //$NON-NLS-1$
			String causeException = ""; //$NON-NLS-1$

			if (e instanceof CommandExecutionException && ((CommandExecutionException)e).getCauseCommand() != null) {
				causeCommand = ((CommandExecutionException)e).getCauseCommand().toString();
				causeCommandName = ((CommandExecutionException)e).getCauseCommand().getClass().getName();
				// The inner cause's message is used, not the wrapper's, and it falls back to empty
				// when there is no cause.
				causeException = (e.getCause() != null) ? e.getCause().getMessage() : ""; //$NON-NLS-1$
			}

			// Logs the error message, the cause message, the command's class name and its toString
			// text, each separated by line breaks.
			log.error(new StringBuilder( //
					Messages.getString("sticker.log.error.error")).append( //$NON-NLS-1$
					e.getMessage()) //
					.append(SystemUtils.LINE_SEPARATOR) //
					.append(":") //$NON-NLS-1$
					.append(causeException) //
					.append(SystemUtils.LINE_SEPARATOR) //
					.append(Messages.getString("sticker.log.error.causeCommand")) //$NON-NLS-1$
					.append(causeCommandName) //
					.append(SystemUtils.LINE_SEPARATOR) //
					.append(Messages.getString("sticker.log.error.causeDescription")) //$NON-NLS-1$
					.append(SystemUtils.LINE_SEPARATOR) //
					.append(causeCommand) //
					.toString());
			
			// On failure the end time is logged too. Here start may still be the value from before
			// config parsing.
			final long stop = System.currentTimeMillis();
			log.info(new SimpleDateFormat("  yyyy/MM/dd kk:mm:ss").format(new Date(stop)) //$NON-NLS-1$
					+ "(" + ((stop - start) / 1000) + "sec" + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Failures end the process here, so main's generic catch never sees exceptions raised
			// while running commands.
			System.exit(1);
		}
	}


	/**
	 * A recoverable validation error ends the process at once with status 1.
	 */
	public void error(final SAXParseException exception) throws SAXException {
		System.exit(1);
	}

	/**
	 * A fatal parse error ends the process the same way, with status 1.
	 */
	public void fatalError(final SAXParseException exception) throws SAXException {
		System.exit(1);
	}


	/**
	 * コマンド引数を判定します。
	 * @param args
	 * @return
	 * @throws ParseException 
	 * @throws MalformedURLException 
	 */
	private CommandLineOption parseCommandLineOption(final String[] args) throws ParseException, MalformedURLException {

		final Options opt = createCommandLineOptions();
		// BasicParser takes each token as given, and the first non-option token becomes a
		// positional argument.
		final CommandLineParser parser = new BasicParser();
		final CommandLine cmd = parser.parse(opt, args);

		// Help is checked before the config argument, so "-h" works without naming a config file.
		if (cmd.hasOption(Messages.getString("sticker.help.cmd.short.help"))) { //$NON-NLS-1$
			throw new ParseException(""); // 呼び出し元でhelp出力のみ行うため空文字列でthrow //$NON-NLS-1$
		}
		// Only the first positional argument is used as the config file; any further ones are
		// ignored.
		if(cmd.getArgs().length == 0){
			throw new ParseException(Messages.getString("sticker.exception.config_not_found")); //$NON-NLS-1$
		}
		final CommandLineOption result = new CommandLineOption(new File(cmd.getArgs()[0]));

		// Log and serialize are tested by their long names, whereas help is tested by its short
		// name.
		if (cmd.hasOption(Messages.getString("sticker.help.cmd.long.log"))) { //$NON-NLS-1$
			result.setLogPropertyFile(new File( //
				cmd.getOptionValue(Messages.getString("sticker.help.cmd.long.log")))); //$NON-NLS-1$
		}
		if (cmd.hasOption(Messages.getString("sticker.help.cmd.long.serialize"))) { //$NON-NLS-1$
			result.setHsqldbDataFile(new File( //
				cmd.getOptionValue(Messages.getString("sticker.help.cmd.long.serialize")))); //$NON-NLS-1$
		}

		return result;
	}

	/**
	 * ヘルプをコンソールに表示します。
	 * @param pe
	 * @throws IOException
	 */
	private void showHelp(final ParseException pe) throws IOException {
		// The message is printed only when non-empty, so an explicit help request shows just the
		// usage text.
		if (StringUtils.isNotEmpty(pe.getMessage())) {
			System.out.println(pe.getMessage());
		}
		// Footer text holds the serialize notes and five footer lines, separated by blank lines.
		final StringBuffer footer = new StringBuffer();
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(Messages.getString("sticker.help.serialize1"));
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(Messages.getString("sticker.help.serialize2"));
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(Messages.getString("sticker.help.helpmessage.footer1")); //$NON-NLS-1$
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(Messages.getString("sticker.help.helpmessage.footer2")); //$NON-NLS-1$
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(Messages.getString("sticker.help.helpmessage.footer3")); //$NON-NLS-1$
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(Messages.getString("sticker.help.helpmessage.footer4")); //$NON-NLS-1$
		footer.append(SystemUtils.LINE_SEPARATOR);
		footer.append(Messages.getString("sticker.help.helpmessage.footer5")); //$NON-NLS-1$

		// The final argument true makes HelpFormatter generate the usage line from the same
		// options used for parsing.
		final HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp( //
			Messages.getString("sticker.help.helpmessage.usage"), //$NON-NLS-1$
			new StringBuilder(Messages.getString("sticker.help.helpmessage.versioninfo")) //$NON-NLS-1$
				.append(VERSION).toString(), //
				createCommandLineOptions(), //
				footer.toString(), //
				true //
			);
	}

	/**
	 * Validation warnings are ignored, and processing continues.
	 */
	public void warning(final SAXParseException exception) throws SAXException {

	}
}
