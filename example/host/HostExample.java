/*
 * Drives PluginService from a Robolectric JUnit test the way a file manager host would. bind()
 * creates the service, wraps its binder and registers progress and dialog callbacks; those
 * callbacks log to the shared static fields and answer from them. The run test reads a script line
 * by line: "answer" and "form" lines only fill the answer queue and the connection-screen form,
 * and each other known command becomes one plug-in call passed through call(). call() runs that
 * call on a worker thread while the test thread pumps the main looper and plays every activity the
 * plug-in starts, so a call that waits on a screen can finish. bind() resets the static fields,
 * and other tests call it too.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.tcplugins.FileSystem.ConnectActivity;
import com.android.tcplugins.FileSystem.HelpActivity;
import com.android.tcplugins.FileSystem.IPluginFunctions;
import com.android.tcplugins.FileSystem.IRemoteDialogCallback;
import com.android.tcplugins.FileSystem.IRemoteProgressCallback;
import com.android.tcplugins.FileSystem.PluginItem;
import com.android.tcplugins.FileSystem.PluginService;
import com.ghisler.tcplugins.WindowsLive.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import onedrive.OneDriveStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The file manager's part, as an example: binds PluginService, answers its dialogs, plays the
 * user on the plug-in's screens and runs a script of host commands (see README.md).
 * Run: mvn -B test -Dtest=HostExample -Dscript=example/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Static so that the script's lambdas and other tests that call bind() reach the same bound
     * interface.
     */
    public static IPluginFunctions plugin;
    /**
     * Answers for dialog type 0, taken in script order; poll() gives null once the queue is empty.
     */
    public static final Deque<String> answers = new ArrayDeque<>();
    /** What the user types into the connection screen: user name, then "stay", "master", "debug". */
    public static List<String> form;
    /** Refresh tokens that the plug-in hands over under a master password, by connection. */
    public static final Map<String, String> tokens = new HashMap<>();
    /** Everything the plug-in reported, as printed. */
    public static final List<String> log = new ArrayList<>();

    /**
     * Keeps each line in log as well as on standard output, so a test can check what was reported.
     */
    static void print(String text) {
        log.add(text);
        System.out.println(text);
    }

    /** Starts the stand-in, then binds the plug-in as the host does and hands in the callbacks. */
    public static IPluginFunctions bind() throws Exception {
        // The state below is cleared on every bind, so a second bind starts with no queued
        // answers, no tokens and a connection screen that gets cancelled.
        OneDriveStub.start();
        answers.clear();
        tokens.clear();
        log.clear();
        form = null;
        Application app = RuntimeEnvironment.getApplication();
        // Granting the notification permission up front lets a permission check of the plug-in
        // pass without a request screen that nobody would answer.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = new Intent("com.example.host.IPluginFunctions");
        // The service's own onBind binder is wrapped through the generated Stub, as a host does
        // with the binder it receives.
        PluginService service = Robolectric.buildService(PluginService.class, intent).create().get();
        plugin = IPluginFunctions.Stub.asInterface(service.onBind(intent));
        plugin.setCallbacks(new IRemoteProgressCallback.Stub() {
            // Percentages and messages are ignored; only updateProgress lines reach the log.
            public void setProgress(int percent) {
            }

            public void showMessage(String message, String title) {
            }

            public void updateProgress(int level, String text) {
                print("  plug-in [" + level + "] " + text);
            }
        }, new IRemoteDialogCallback.Stub() {
            public String showDialog(int type, String header, String question) {
                print("  plug-in asks " + type + ": " + header);
                // Tokens are kept by header. For example, with tokens {a=t}, type 105 with header
                // a and question b leaves {b=t}, type 104 would leave {a=t, b=t}, and type 102
                // with header b then returns t.
                switch (type) {
                    case 0: return answers.poll();
                    case 101: tokens.put(header, question); return "1";
                    case 102: return tokens.get(header);
                    case 104: case 105:
                        // When the header has no token, 104 and 105 change nothing; every branch
                        // answers null.
                        if (tokens.containsKey(header))
                            tokens.put(question, type == 104 ? tokens.get(header) : tokens.remove(header));
                        return null;
                    case 106: tokens.remove(header); return null;
                    default: return null;
                }
            }

            // The host starts nothing for the plug-in here and reports 0.
            public int handleIntent(Intent intent, int wantResult) {
                return 0;
            }
        });
        return plugin;
    }

    /** Runs a plug-in call off the main thread, as a binder call, while the main looper runs. */
    public static <T> T call(Callable<T> callable) throws Exception {
        // The plug-in call runs on its own thread because it may block until a screen it started
        // is finished, and only this thread drives the main looper and plays those screens.
        FutureTask<T> task = new FutureTask<>(callable);
        new Thread(task).start();
        boolean done;
        do {
            done = task.isDone(); // one more pass after the call, for the screens it started last
            // Advances the main looper by 50 ms of looper time, so posted work and started
            // activities get processed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent;
            // Plays every activity started since the last pass, in start order, until none is
            // left.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                play(intent);
            // The short real sleep gives the worker thread time to progress between passes.
            Thread.sleep(10);
        } while (!done);
        // A final 200 ms of looper time lets work posted at the end of the call run before the
        // result is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // An exception thrown by the callable comes back here wrapped in an ExecutionException.
        return task.get();
    }

    /** Plays the user on a screen that the plug-in started. */
    static void play(Intent intent) throws Exception {
        // An intent without a component gets an empty name and is only printed below.
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        // Only the plug-in's own activities are built and driven; any other intent is logged as
        // opened.
        if (!name.startsWith("com.android.tcplugins.FileSystem.")) {
            print("  host opens " + intent);
            return;
        }
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are clicked.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
        print("  host shows " + activity.getClass().getSimpleName());
        if (activity instanceof ConnectActivity) {
            // Without a script "form" line the connection screen is cancelled.
            if (form == null) {
                activity.findViewById(R.id.Cancel).performClick();
                return;
            }
            ((EditText) activity.findViewById(R.id.userName)).setText(form.get(0));
            ((CheckBox) activity.findViewById(R.id.stayLoggedIn)).setChecked(form.contains("stay"));
            ((CheckBox) activity.findViewById(R.id.masterpass)).setChecked(form.contains("master"));
            ((CheckBox) activity.findViewById(R.id.debugLog)).setChecked(form.contains("debug"));
            // The user name comes from the first word of the form; each check box is ticked only
            // when its word appears in the form.
            activity.findViewById(R.id.OK).performClick();
        } else if (activity instanceof HelpActivity) {
            // What the WebView would do: load the sign-in page and hand its redirect to the client.
            WebView webView = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            String url = shadowOf(webView).getLastLoadedUrl();
            // Redirects are not followed, so the sign-in page's Location header, not the page it
            // points to, is what reaches the client.
            try (Response response = new OkHttpClient.Builder().followRedirects(false).build()
                    .newCall(new Request.Builder().url(url).build()).execute()) {
                // Handing the redirect URL to the WebViewClient plays the navigation that a real
                // WebView would report.
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, response.header("Location"));
            }
        }
    }

    /**
     * A listing prints one item per line: name plus a slash when attributes equals 16, otherwise
     * two spaces and the size; any other result prints with the first name appended when names is
     * given.
     */
    static String describe(Object result, String[] names) {
        if (result instanceof List) {
            StringBuilder text = new StringBuilder();
            for (Object item : (List) result)
                text.append("\n    ").append(((PluginItem) item).name)
                        .append(((PluginItem) item).attributes == 16 ? "/" : "  " + ((PluginItem) item).size);
            return text.toString();
        }
        return result + (names != null ? " " + names[0] : "");
    }

    @Test
    public void run() throws Exception {
        bind();
        // The script path comes from the "script" system property, with example/session.txt as
        // default.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/session.txt")))) {
            // Splitting the trimmed line on runs of spaces makes a blank line yield an empty first
            // word, which is skipped along with "#" lines.
            String[] word = line.trim().split(" +");
            if (word[0].isEmpty() || word[0].startsWith("#"))
                continue;
            System.out.println("> " + line);
            // A single path runs to the end of the line, so it may hold spaces.
            String rest = line.trim().substring(word[0].length()).trim();
            // A one-element array lets the lambdas pass a path and lets calls that rewrite it hand
            // the new value back.
            final String[] names = { rest };
            // Only get and put with a fourth word read a mode; "get /a/f local.txt 1" gives mode
            // 1, and a word that isn't a number throws NumberFormatException.
            int mode = word.length > 3 && word[0].matches("get|put") ? Integer.parseInt(word[3]) : 0;
            Object result;
            switch (word[0]) {
                case "answer": answers.add(rest); continue;
                case "form": form = Arrays.asList(word).subList(1, word.length); continue;
                case "list": result = call(() -> plugin.listFiles(rest)); break;
                case "open": result = call(() -> plugin.removeFiles(names, "open")); break;
                case "props": result = call(() -> plugin.removeFiles(names, "properties")); break;
                case "url": result = call(() -> plugin.removeFiles(names, "startserver")); break;
                // For get the array holds the local name, the third word, which transferFiles may
                // rewrite.
                case "get": names[0] = word[2];
                    result = call(() -> plugin.transferFiles(word[1], names, mode, 0, System.currentTimeMillis())); break;
                case "put": result = call(() -> plugin.openFile(word[1], word[2], mode)); break;
                case "mkdir": result = call(() -> plugin.deleteFile(rest)); break;
                case "rm": result = call(() -> plugin.exists(rest)); break;
                case "mv": result = call(() -> plugin.writeFile(word[1], word[2], true, false, 0, 0)); break;
                case "cp": result = call(() -> plugin.writeFile(word[1], word[2], false, false, 0, 0)); break;
                case "disconnect": result = call(() -> plugin.getPath(rest)); break;
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
            // These commands pass the names array, so the possibly rewritten name is printed after
            // the result.
            boolean named = "open props url get".contains(word[0]);
            System.out.println("= " + describe(result, named ? names : null));
        }
    }
}
