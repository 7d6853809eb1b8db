/*
 * Executes a tree of commands: each runner creates a context and a connection pool, opens the
 * local HSQLDB connection (in memory, or in files under a data directory) and registers a shutdown
 * hook that closes the pool. ParentCommand runs drive a loop of pre-child check, child execution
 * and post-child repeat check, which stopCommandExecution can end through a shared flag. On
 * failure the target's own exception handler runs, then, for a StickerCommand, the children of the
 * first ExceptionCommand found in the tree, before the original exception is rethrown.
 */
package net.pelvonix.sticker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.pelvonix.sticker.commands.ChildCommandExceptionHandler;
import net.pelvonix.sticker.commands.Command;
import net.pelvonix.sticker.commands.ExceptionCommand;
import net.pelvonix.sticker.commands.ExecutableCommand;
import net.pelvonix.sticker.commands.ParentCommand;
import net.pelvonix.sticker.commands.StickerCommand;
import net.pelvonix.sticker.commands.enums.PostChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.PreChildCommandExecutionType;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CommandRunnerImpl implements CommandRunner {

  protected static boolean COMMAND_COMPLETE = true;
  protected static boolean CONTINUE_PROCESSING = false;

  /**
   * 説明 : StickerContext
   */

  private final StickerContext context;

  /**
   * 説明 : コネクションプールのインスタンス
   */

  private final ConnectionPool pool;

  /**
   * 説明 : ユーザが指定したデータディレクトリ
   */

  private final File dataDir;

  /**
   * 説明 : 指定のCommand下から指定クラスのコマンドを取得する
   * 
   * @param commands
   * @param target
   */

  public static List<ExecutableCommand> findCommand(Commands commands,
      Class<? extends ExecutableCommand> target) {
    // Walks the tree depth first, so a parent's matching descendants are added before the parent
    // itself. The match uses exact class equality, so subclasses of target are not found.
    List<ExecutableCommand> result = new ArrayList<ExecutableCommand>();
    for (ExecutableCommand cmd : commands) {
      if (cmd instanceof ParentCommand) {
        result.addAll(findCommand(((ParentCommand) cmd).getChildlen(), target));
      }
      if (target.equals(cmd.getClass())) {
        result.add(cmd);
      }
    }
    return result;
  }

  /**
   * 説明 : 例外コマンドのキャッシュ
   */

  private ExceptionCommand exceptionCommand;

  /**
   * 説明 : 例外コマンド検索済みかどうかを示す。
   */
  private boolean exceptionCommandSearched = false;

  /**
   * 説明 : ロガー インスタンス
   */

  private final Log log = LogFactory.getLog(Command.class);

  /**
   * Cleared by stopCommandExecution and never set back to true, so once stopped, every later child
   * loop on this runner ends at its first check.
   */
  private boolean processExecute = true;

  /**
   * コンストラクタ
   * 
   * @throws Exception
   */

  public CommandRunnerImpl() throws Exception {
    this.context = new StickerContextImpl();
    this.pool = new ConnectionPoolImpl();
    this.dataDir = null;
    initialize();
  }

  /**
   * コンストラクタ
   * 
   * @throws Exception
   */

  public CommandRunnerImpl(File dataDirectoryPath) throws Exception {
    this.context = new StickerContextImpl();
    this.pool = new ConnectionPoolImpl();
    this.dataDir = dataDirectoryPath;
    initialize();
  }

  /**
   * 説明 : コネクションプールを取得する。 備考 : なし
   */

  @Override
  public ConnectionPool getConnectionPool() {
    return this.pool;
  }

  /**
   * 説明 : StickerContext を取得する。 備考 : なし
   */

  @Override
  public StickerContext getStickerContext() {
    return this.context;
  }

  /**
   * 説明 : 初期化する。
   * 
   * @throws Exception
   */

  private void initialize() throws Exception {
    if (Sticker.isDebug()) {
      Logger.getLogger(Command.class).setLevel(Level.DEBUG);
    }
    // A null data directory selects the in-memory database; otherwise database files under the
    // given directory are used.
    if (dataDir == null) {
      ((ConnectionPoolImpl) this.pool).connectToHsqlDb();
    } else {
      ((ConnectionPoolImpl) this.pool).connectToHsqlDb(dataDir);
    }
    // The pool is created as a ConnectionPoolImpl in both constructors, so the casts hold; a new
    // hook is registered for every runner constructed, and each closes that runner's connections
    // at JVM exit.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook((ConnectionPoolImpl) this.pool));
  }

  @Override
  public void run(Command target) throws Exception {
    // The result of compare is not used here.
    target.getVersionTerm().compare(Sticker.VERSION);
    if (target.isDebugPrint()) {
      log.debug(target.toString());
    }
  }

  @Override
  public void run(ParentCommand target) throws Exception {
    // The exception command is looked up once, among the children of the first ParentCommand this
    // runner is given, and the search is marked done even when nothing is found.
    if (!exceptionCommandSearched) {
      List<ExecutableCommand> result =
          findCommand(target.getChildlen(), ExceptionCommand.class);
      if (result.size() > 0) {
        exceptionCommand = (ExceptionCommand) result.get(0);
      }
      exceptionCommandSearched = true;
    }
    // An ExceptionCommand reached in normal flow is skipped; its children run only from the catch
    // block below.
    if (target instanceof ExceptionCommand) {
      return; // 例外コマンドは実行しない
    }
    target.getVersionTerm().compare(Sticker.VERSION);
    if (target.isDebugPrint()) {
      log.debug(target.toString());
    }
    try {
      Commands childlen = target.getChildlen();
      // Children run only when preChildCommandExecute returns CHILD_EXECUTE; the whole child list
      // then repeats while postChildCommandExecute returns REPEAT_EXECUTE and the runner has not
      // been stopped.
      if (target.preChildCommandExecute(this) == PreChildCommandExecutionType.CHILD_EXECUTE) {
        // 子コマンド実行する場合だけ、子コマンドを実行する。
        do {
          for (ExecutableCommand child : childlen) {
            // When stopped mid-list, postChildCommandExecute is still called once before leaving;
            // the while condition then sees the cleared flag and ends the loop without a second
            // call.
            if (!processExecute) {
              target.postChildCommandExecute(this);
              break;
            }
            child.execute(this);
          }
        } while (processExecute && target.postChildCommandExecute(this) == PostChildCommandExecutionType.REPEAT_EXECUTE);
      }
    } catch (Exception e) {
      // イベントを発行したコマンド
      // 例外ハンドラーの処理を実行させる。
      if (target instanceof ChildCommandExceptionHandler) {
        // If the handler throws, the original exception is replaced by a CommandExecutionException
        // and the exception command's children are not run.
        try {
          ((ChildCommandExceptionHandler) target).handleException(this);
        } catch (Exception ex) {
          // 現在処理中のコマンドに対し
          throw new CommandExecutionException(target, ex);
        }
      }

      // Exception-command children run best effort: each failure is swallowed so the remaining
      // children still run.
      if (target instanceof StickerCommand && exceptionCommand != null) {
        for (ExecutableCommand child : exceptionCommand.getChildlen()) {
          // 例外コマンドの子コマンドを実行する
          try {
            child.execute(this);
          } catch (Exception ex) {
            // 例外が発生しても無視する。
          }
        }
      }
      // The original exception reaches the caller after the handler and exception-command children
      // have run.
      throw e;
    }
  }

  @Override
  public void stopCommandExecution() {
    this.processExecute = false;
  }
}
