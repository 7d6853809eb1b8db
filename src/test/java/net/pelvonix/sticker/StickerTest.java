/*
 * Runs Sticker as a child JVM against definition XML written into a fresh temporary folder, with a
 * loopback HSQLDB server standing in as the remote database. The server starts once for the class,
 * and seedRemote resets table ITEM before every test. Tests build the definition through sticker
 * or run, which write def.xml and call start; start stores the exit status and the merged console
 * output in fields that the assertions then read. The temporary folder is the child's working
 * directory, so relative paths in definitions such as in.csv, out.csv and data resolve there.
 */
package net.pelvonix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hsqldb.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sticker を子プロセスで起動し、定義ファイルの各コマンドを確かめる。
 * リモートDBはループバック上の HSQLDB サーバ。
 */
public class StickerTest {

  /**
   * Shared by every test and stopped only in stopServer; because the database is in memory, its
   * contents last as long as the server.
   */
  private static Server server;
  private static String url;

  /**
   * A new folder is made for each test and becomes the child process's working directory.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Set by the latest start call, so a test that launches twice reads only the second run here.
   */
  private int status;
  private String log;

  @BeforeClass
  public static void startServer() throws IOException {
    // Binding port 0 lets the OS choose a free port; the socket is closed so the server can bind
    // that port itself.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    server = new Server();
    server.setLogWriter(null);
    server.setErrWriter(null);
    server.setAddress("localhost");
    server.setPort(port);
    // Alias "remote" is the last path segment of url and maps to an in-memory catalogue.
    server.setDatabaseName(0, "remote");
    server.setDatabasePath(0, "mem:remote");
    server.setSilent(true);
    // Without this, stopping the server could exit the test JVM.
    server.setNoSystemExit(true);
    server.start();
    url = "jdbc:hsqldb:hsql://localhost:" + port + "/remote";
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void seedRemote() throws SQLException {
    // Dropping and recreating the table removes rows added by earlier tests, so each test starts
    // with exactly IDs 1 to 3 named a, b and c.
    query(url, "drop table ITEM if exists", "create table ITEM (ID integer, NAME varchar(20))",
        "insert into ITEM values (1, 'a'), (2, 'b'), (3, 'c')");
  }

  /** SQL を順に実行し、問い合わせ結果の1列目を返す。 */
  private static List<String> query(String jdbcUrl, String... statements) throws SQLException {
    // Rows from every statement that returns a result set are gathered in order; updates add
    // nothing, and SQL NULL becomes a null element.
    List<String> rows = new ArrayList<String>();
    try (Connection con = DriverManager.getConnection(jdbcUrl, "SA", "");
        Statement stmt = con.createStatement()) {
      for (String sql : statements) {
        if (stmt.execute(sql)) {
          ResultSet rs = stmt.getResultSet();
          while (rs.next()) {
            rows.add(rs.getString(1));
          }
        }
      }
    }
    return rows;
  }

  private String read(String name) throws IOException {
    return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), StandardCharsets.UTF_8);
  }

  private void write(String name, String text) throws IOException {
    Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** server "db" を定義した定義ファイルで Sticker を起動する。 */
  private void sticker(String body, String... options) throws Exception {
    // The body comes after the servers block, so tests can add further servers, tables and cursors
    // as well as commands.
    run("<sticker version=\"0.1.4\"><servers><server name=\"db\" driver=\"org.hsqldb.jdbcDriver\" url=\""
        + url + "\" user=\"SA\" pass=\"\"/></servers>" + body + "</sticker>", options);
  }

  private void run(String definition, String... options) throws Exception {
    write("def.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + definition);
    // Options go first and the definition path is always the last argument.
    List<String> args = new ArrayList<String>(Arrays.asList(options));
    args.add("def.xml");
    start(args.toArray(new String[0]));
  }

  private void start(String... args) throws Exception {
    // The child reuses the test JVM's java binary and classpath, so Sticker and the HSQLDB driver
    // are both loadable.
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=UTF-8",
        "-cp", System.getProperty("java.class.path"), Sticker.class.getName()));
    command.addAll(Arrays.asList(args));
    // Merging stderr into stdout puts error messages and stack traces in log as well.
    Process process = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).start();
    // Output is read to the end before waitFor; otherwise a child writing a lot, such as seq
    // 100000, could block on a full pipe and never exit.
    log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    status = process.waitFor();
  }

  @Test
  public void helpShowsUsageWithOrWithoutDefinition() throws Exception {
    // Usage works with no definition file and exits 0; the same text follows the missing-file
    // message when no arguments are given.
    start("-h");
    String help = log;
    assertEquals(0, status);
    assertTrue(help, help.contains("0.1.4") && help.contains("--help") && help.contains("--log")
        && help.contains("--serialize") && help.contains("DEFINITION.xml : "));
    start();
    assertEquals(1, status);
    assertEquals("定義ファイルが指定されていません" + System.lineSeparator() + help, log);
  }

  @Test
  public void valiablesFillServerAndCursor() throws Exception {
    // The last classpath entry containing "hsqldb" is passed as driverJarFile through a variable.
    String jar = "";
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (entry.contains("hsqldb")) {
        jar = entry;
      }
    }
    // Placeholders such as {drv} and {min} are filled from valiables; with min 1, the count of IDs
    // above 1 is 2, so the if matches and prints "two above".
    run("<sticker version=\"0.1.4\"><valiables><valiable name=\"drv\" value=\"org.hsqldb.jdbcDriver\"/>"
        + "<valiable name=\"jar\" value=\"" + jar + "\"/><valiable name=\"user\" value=\"SA\"/>"
        + "<valiable name=\"min\" value=\"1\"/></valiables><servers><server name=\"db\" driver=\"{drv}\" url=\""
        + url + "\" user=\"{user}\" pass=\"\" driverJarFile=\"{jar}\"/></servers>"
        + "<cursors><cursor name=\"c\" sql=\"select count(*) from ITEM where ID &gt; {min}\"/></cursors>"
        + "<connect name=\"db\"><if name=\"c\" value=\"2\"><info text=\"two above\"/></if></connect></sticker>");
    assertEquals(log, 0, status);
    assertTrue(log, log.contains("two above"));
  }

  @Test
  public void importReadsCsvIntoRemoteTable() throws Exception {
    // With separator ';' and quote "'", the text 'd;e' is one field d;e, and the empty NAME in row
    // 5 is expected to be stored as NULL.
    write("in.csv", "ID;NAME\n4;'d;e'\n5;\n");
    // The script succeeds only if no open descriptor of the process that launched the shell names
    // in.csv, so with exitOnError the run fails when the import leaves the file open.
    write("closed.sh", "! ls -l /proc/$PPID/fd | grep -q in.csv\n");
    sticker("<connect name=\"db\"><import source=\"in.csv\" destination=\"ITEM\" separator=\";\" quot=\"'\"/>"
        + "</connect><shell command=\"sh closed.sh\" exitOnError=\"true\"/>");
    assertEquals(log, 0, status);
    assertEquals(Arrays.asList("d;e", null), query(url, "select NAME from ITEM where ID > 3 order by ID"));
  }

  @Test
  public void exportWritesCsvWithHeaderAndAppends() throws Exception {
    // The first export writes the header and rows 1 and 2; the second, with overwrite false,
    // appends row 3 with no header line.
    sticker("<connect name=\"db\"><export sql=\"select ID, NAME from ITEM where ID &lt; 3 order by ID\""
        + " destination=\"out.csv\"/><export sql=\"select ID, NAME from ITEM where ID = 3\""
        + " destination=\"out.csv\" overwrite=\"false\"/></connect>");
    assertEquals(log, 0, status);
    assertEquals("ID,NAME\n1,a\n2,b\n3,c\n", read("out.csv"));
  }

  @Test
  public void tableIsCreatedLocallyAndImportedFrom() throws Exception {
    write("in.csv", "7,g\n8,h\n");
    // The CSV goes into the local table declared under tables; then, inside connect, the import
    // source is that table name, which copies its rows to remote ITEM.
    sticker("<tables><table name=\"LOCALITEM\"><column name=\"ID\" type=\"integer\"/>"
        + "<column name=\"NAME\" type=\"varchar(20)\" nullable=\"true\" default=\"x\"/></table></tables>"
        + "<import source=\"in.csv\" destination=\"LOCALITEM\" target=\"local\" header=\"false\"/>"
        + "<connect name=\"db\"><import source=\"LOCALITEM\" destination=\"ITEM\"/></connect>");
    assertEquals(log, 0, status);
    assertEquals(Arrays.asList("g", "h"), query(url, "select NAME from ITEM where ID > 3 order by ID"));
  }

  @Test
  public void exportFillsLocalTableAndLocalExportNeedsNoConnect() throws Exception {
    // A local table name as export destination fills that table with rows 2 and 3; the later
    // export with target local reads it back without any connect.
    sticker("<tables><table name=\"COPY\"><column name=\"ID\" type=\"integer\"/>"
        + "<column name=\"NAME\" type=\"varchar(20)\"/></table></tables><connect name=\"db\">"
        + "<export sql=\"select ID, NAME from ITEM where ID &gt; 1\" destination=\"COPY\"/></connect>"
        + "<export target=\"local\" sql=\"select NAME from COPY order by ID\" destination=\"out.csv\""
        + " header=\"false\"/>");
    assertEquals(log, 0, status);
    assertEquals("b\nc\n", read("out.csv"));
  }

  @Test
  public void forRunsChildrenForEachRowWithItsColumns() throws Exception {
    // For each of the three outer rows, #ID# and #NAME# are replaced by that row's values, and the
    // inner for runs once per row of "two".
    sticker("<cursors><cursor name=\"c\" sql=\"select ID, NAME from ITEM order by ID\"/>"
        + "<cursor name=\"two\" sql=\"select NAME from ITEM where ID &lt; 3\"/></cursors><connect name=\"db\">"
        + "<for name=\"c\"><export sql=\"select NAME from ITEM where ID = #ID#\" destination=\"row#ID#.csv\""
        + " header=\"false\"/><for name=\"two\"><info text=\"inner #NAME#\"/></for>"
        + "<info text=\"row #id# #NAME#\"/></for></connect>");
    // The lowercase #id# still yielding "row 1 a" shows that column placeholders are matched
    // regardless of case.
    assertEquals(log, 0, status);
    assertEquals("b\n", read("row2.csv"));
    assertTrue(log, log.contains("row 1 a") && log.contains("row 2 b") && log.contains("row 3 c"));
    // Three outer rows times two inner rows give six inner lines.
    assertEquals(6, log.split("inner ").length - 1);
  }

  @Test
  public void ifRunsChildrenOnlyWhenFirstValueMatches() throws Exception {
    // Only the first column of the first row is compared: count(*) is 3, so only the value-3
    // branch runs, and max over no rows is NULL, which matches nothing.
    sticker("<cursors><cursor name=\"n\" sql=\"select count(*) from ITEM\"/>"
        + "<cursor name=\"null\" sql=\"select max(ID) from ITEM where ID &gt; 9\"/></cursors><connect name=\"db\">"
        + "<if name=\"n\" value=\"3\"><info text=\"three rows\"/></if>"
        + "<if name=\"n\" value=\"4\"><info text=\"four rows\"/></if>"
        + "<if name=\"null\" value=\"3\"><info text=\"null rows\"/></if></connect>");
    assertEquals(log, 0, status);
    assertTrue(log, log.contains("three rows"));
    assertFalse(log, log.contains("four rows") || log.contains("null rows"));
  }

  /**
   * The timeout makes a hang on the large seq output fail the test instead of blocking.
   */
  @Test(timeout = 60000)
  public void shellRunsCommandAndFailsOnlyWithExitOnError() throws Exception {
    // The first false is ignored, so touch still runs; the second false, with exitOnError, ends
    // the run with status 1 before the info.
    sticker("<shell command=\"seq 100000\"/><shell command=\"false\"/><shell command=\"touch made\"/>"
        + "<shell command=\"false\" exitOnError=\"true\"/><info text=\"not reached\"/>");
    assertEquals(log, 1, status);
    assertTrue(new File(dir.getRoot(), "made").exists());
    assertFalse(log, log.contains("not reached"));
  }

  @Test
  public void stopInsideForEndsRunWithStatusZero() throws Exception {
    // stop ends the whole run on the first row, before any info, and still exits with status 0.
    sticker("<cursors><cursor name=\"c\" sql=\"select ID from ITEM order by ID\"/></cursors>"
        + "<connect name=\"db\"><for name=\"c\"><stop/><info text=\"row #ID#\"/></for></connect>"
        + "<info text=\"after\"/>");
    assertEquals(log, 0, status);
    assertFalse(log, log.contains("row ") || log.contains("after"));
  }

  @Test
  public void exceptionCommandsRunOnlyWhenAnErrorEndsTheRun() throws Exception {
    String exception = "<exception><info text=\"recovering\"/></exception>";
    sticker("<info text=\"fine\"/>" + exception);
    assertEquals(log, 0, status);
    assertFalse(log, log.contains("recovering"));
    // Selecting from a missing table ends the run; the exception block then runs, and the error
    // text names the table.
    sticker("<connect name=\"db\"><export sql=\"select * from NOSUCH\" destination=\"out.csv\"/></connect>"
        + exception);
    assertEquals(log, 1, status);
    assertTrue(log, log.contains("recovering") && log.contains("NOSUCH"));
  }

  @Test
  public void connectRollsBackWhenNotAutoCommit() throws Exception {
    // The row "x,e" has a non-integer ID, so the import fails after row 4; with autoCommit false
    // that row is rolled back, and the exception block counts 3.
    write("in.csv", "4,d\nx,e\n");
    sticker("<servers><server name=\"tx\" driver=\"org.hsqldb.jdbcDriver\" url=\"" + url
        + "\" user=\"SA\" pass=\"\" autoCommit=\"false\"/></servers><connect name=\"tx\">"
        + "<import source=\"in.csv\" destination=\"ITEM\" header=\"false\"/></connect><exception>"
        + "<connect name=\"tx\"><export sql=\"select count(*) from ITEM\" destination=\"count.csv\""
        + " header=\"false\"/></connect></exception>");
    assertEquals(log, 1, status);
    assertEquals("3\n", read("count.csv"));
  }

  @Test
  public void repeatedServerNameIsAnError() throws Exception {
    // sticker already defines server "db", so this second one repeats the name.
    sticker("<servers><server name=\"db\" driver=\"org.hsqldb.jdbcDriver\" url=\"" + url
        + "\" user=\"SA\" pass=\"\"/></servers>");
    assertEquals(log, 1, status);
    assertTrue(log, log.contains("接続名が重複しています : db"));
  }

  @Test
  public void invalidDefinitionEndsBeforeAnyCommand() throws Exception {
    // The unknown element rejects the whole definition before the start message, so the info
    // placed before it never runs.
    sticker("<info text=\"not run\"/><bogus/>");
    assertEquals(log, 1, status);
    assertFalse(log, log.contains("not run") || log.contains("Sticker を開始します"));
  }

  @Test
  public void newerDefinitionVersionIsRefused() throws Exception {
    // A definition version newer than 0.1.4 is refused before any command.
    run("<sticker version=\"0.1.5\"><info text=\"not run\"/></sticker>");
    assertEquals(log, 1, status);
    assertTrue(log, log.contains("定義ファイルのバージョンが違います"));
    assertFalse(log, log.contains("not run"));
  }

  @Test
  public void repeatedCursorNameEndsWithItsMessage() throws Exception {
    sticker("<cursors><cursor name=\"c\" sql=\"select 1\"/><cursor name=\"c\" sql=\"select 2\"/></cursors>");
    assertEquals(log, 1, status);
    assertTrue(log, log.contains("カーソル名が重複しています : c"));
    assertFalse(log, log.contains("NullPointerException"));
  }

  @Test
  public void emptyExportSqlIsRefused() throws Exception {
    // An SQL value holding only a space counts as not defined.
    sticker("<export target=\"local\" sql=\" \" destination=\"out.csv\"/>");
    assertEquals(log, 1, status);
    assertTrue(log, log.contains("SQL of the export is not defined."));
  }

  @Test
  public void dataDirectoryKeepsLocalTables() throws Exception {
    write("in.csv", "ID,NAME\n1,a\n");
    sticker("<tables><table name=\"KEPT\"><column name=\"ID\" type=\"integer\"/>"
        + "<column name=\"NAME\" type=\"varchar(20)\"/></table></tables>"
        + "<import source=\"in.csv\" destination=\"KEPT\" target=\"local\"/>", "-s", "data");
    assertEquals(log, 0, status);
    // ifexists=true makes the query fail unless the run created the file database under
    // data/sticker; shutdown closes the database opened here.
    String dataUrl = "jdbc:hsqldb:file:" + new File(dir.getRoot(), "data/sticker") + ";ifexists=true";
    assertEquals(Arrays.asList("a"), query(dataUrl, "select NAME from KEPT", "shutdown"));
  }

  @Test
  public void logOptionWritesToConfiguredFile() throws Exception {
    // A log4j configuration that sends the root logger to run.log in the working directory and
    // nothing to the console.
    write("file.properties", "log4j.rootLogger=INFO, file\nlog4j.appender.file=org.apache.log4j.FileAppender\n"
        + "log4j.appender.file.File=run.log\nlog4j.appender.file.layout=org.apache.log4j.SimpleLayout\n");
    sticker("<info text=\"to the file\"/>", "-l", "file.properties");
    assertEquals(log, 0, status);
    assertFalse(log, log.contains("to the file"));
    assertTrue(read("run.log").contains("to the file"));
  }

  @Test
  public void debugPrintsCommandDescriptions() throws Exception {
    // The body carries the closing tag, so each run call only supplies the opening sticker element
    // with or without debug.
    String body = "<export target=\"local\" sql=\"values 1\" destination=\"out.csv\"/></sticker>";
    run("<sticker version=\"0.1.4\" debug=\"true\">" + body);
    assertEquals(log, 0, status);
    assertTrue(log, log.contains("Sticker version:0.1.4") && log.contains("<export> export execute:")
        && log.contains(" sql:values 1"));
    run("<sticker version=\"0.1.4\">" + body);
    assertEquals(log, 0, status);
    assertFalse(log, log.contains("<export>"));
  }
}
