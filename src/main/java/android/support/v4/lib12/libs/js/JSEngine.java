package android.support.v4.lib12.libs.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

/**
 * Runs scripts on Rhino in interpreted mode (Android can't load the classes the compiler makes)
 * in one scope that keeps the globals and the functions the scripts define.
 * Java objects go in as Java objects and come back unwrapped. Calling a function that no script
 * defined does nothing and returns false or null, so hooks can be called whether or not a script
 * was loaded. Calls come from several threads, so each one enters its own Rhino context and they
 * run one at a time.
 */
public class JSEngine {
    private final android.content.Context context;
    private final Scriptable scope;

    public JSEngine(android.content.Context context) {
        this.context = context;
        Context cx = enter();
        try {
            scope = new ImporterTopLevel(cx);
            // Only java, javax, org, com, edu and net are top-level packages by default.
            cx.evaluateString(scope, "var android = Packages.android;", "init", 1, null);
        } finally {
            Context.exit();
        }
    }

    private Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setApplicationClassLoader(context.getClass().getClassLoader());
        return cx;
    }

    public synchronized void setGlobal(String name, Object value) {
        enter();
        try {
            ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs a script from a file path or an http(s) URL.
     */
    public synchronized void evalFileOrUrl(String path) throws IOException {
        InputStream in = path.startsWith("http://") || path.startsWith("https://")
                ? new URL(path).openStream()
                : new FileInputStream(path);
        Reader reader = new InputStreamReader(in, "UTF-8");
        Context cx = enter();
        try {
            cx.evaluateReader(scope, reader, path, 1, null);
        } finally {
            Context.exit();
            reader.close();
        }
    }

    public synchronized void eval(String script) {
        Context cx = enter();
        try {
            cx.evaluateString(scope, script, "script", 1, null);
        } finally {
            Context.exit();
        }
    }

    /**
     * Calls the function name with args; nothing happens when no such function is defined.
     */
    public void func(String name, Object... args) {
        call(name, args);
    }

    /**
     * The function's result as a boolean; false when no such function is defined.
     */
    public synchronized boolean getBoolean(String name, Object... args) {
        enter();
        try {
            return Context.toBoolean(call(name, args));
        } finally {
            Context.exit();
        }
    }

    /**
     * The function's result with Java objects unwrapped; null when no such function is defined
     * or it returned nothing.
     */
    public synchronized Object getObject(String name, Object... args) {
        enter();
        try {
            Object result = call(name, args);
            return result == null || result instanceof Undefined ? null : Context.jsToJava(result, Object.class);
        } finally {
            Context.exit();
        }
    }

    /**
     * The function's result as text; null when no such function is defined or it returned nothing.
     */
    public synchronized String getString(String name) {
        enter();
        try {
            Object result = call(name);
            return result == null || result instanceof Undefined ? null : Context.toString(result);
        } finally {
            Context.exit();
        }
    }

    /**
     * Undefined when the scope holds no function of that name.
     */
    private synchronized Object call(String name, Object... args) {
        Context cx = enter();
        try {
            Object f = ScriptableObject.getProperty(scope, name);
            if (!(f instanceof Function)) {
                return Undefined.instance;
            }
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                jsArgs[i] = Context.javaToJS(args[i], scope);
            }
            return ((Function) f).call(cx, scope, scope, jsArgs);
        } finally {
            Context.exit();
        }
    }
}
