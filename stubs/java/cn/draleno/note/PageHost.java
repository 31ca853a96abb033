/*
 * WebView stand-in (not part of the app). Robolectric does not run the page's JavaScript, so this
 * starts MainActivity under Robolectric and serves its page to a browser on 127.0.0.1 (port: the
 * page.port setting). window.App exists before the page's scripts; each App call goes
 * synchronously to the real Bridge's @JavascriptInterface methods on a server thread; every string
 * MainActivity.runJs hands to the WebView reaches the page and runs there; file:// images and
 * fonts from the app's folders are served under /file. The main looper keeps running; when the app
 * finishes (App.exitApp), it is opened again as from the launcher, with its data kept, and the page
 * reloads. Run it with the README's start command; Ctrl-C ends it.
 */
package cn.draleno.note;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.Web.class)
public class PageHost {

    /**
     * Keeps every script runJs hands to the WebView, in order; a page fetches those after the last
     * one it ran. ran is where a newly loaded page starts: after the last script a page said it ran.
     */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        static int ran;
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            synchronized (scripts) { scripts.add(script); scripts.notifyAll(); }
        }
    }

    static final String HEAD = "<script>(function(){var names=%s;window.App={};"
        + "names.forEach(function(n){App[n]=function(){var x=new XMLHttpRequest();x.open('POST','/call/'+n,false);"
        + "x.send(JSON.stringify([].slice.call(arguments)));var r=JSON.parse(x.responseText);"
        + "if('error' in r)throw new Error(r.error);return r.value;};});"
        + "function fix(e){if(!e||e.nodeType!==1)return;['src','href'].forEach(function(a){var v=e.getAttribute(a);"
        + "if(v&&v.indexOf('file://')===0)e.setAttribute(a,'/file'+v.substring(7));});"
        + "if(e.tagName==='STYLE'&&e.textContent.indexOf('file://')>=0)e.textContent=e.textContent.split('file://').join('/file');"
        + "if(e.querySelectorAll)[].forEach.call(e.querySelectorAll('[src],[href],style'),fix);}"
        + "new MutationObserver(function(ms){ms.forEach(function(m){if(m.type==='attributes')fix(m.target);"
        + "else [].forEach.call(m.addedNodes,function(n){fix(n.nodeType===3?n.parentNode:n);});});})"
        + ".observe(document,{subtree:true,childList:true,attributes:true,characterData:true,attributeFilter:['src','href']});"
        + "var n=-1;function poll(){fetch('/js?'+n).then(function(r){return r.json();}).then(function(o){o.s.forEach(function(s){"
        + "try{(0,eval)(s);}catch(e){console.error(e);}});n=o.n;poll();}).catch(function(){setTimeout(poll,1000);});}"
        + "window.addEventListener('load',poll);})();</script>";

    static volatile Bridge bridge;

    @Test public void serve() throws Exception {
        int port = Integer.parseInt(System.getProperty("page.port", "8765"));
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = ctl.get();
        idle(200);
        bridge = act.bridge;
        final List<String> names = new ArrayList<>();
        for (Method m : Bridge.class.getMethods()) if (m.isAnnotationPresent(JavascriptInterface.class)) names.add(m.getName());
        final File[] roots = {act.getFilesDir().getParentFile(), act.getExternalFilesDir(null)};

        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.createContext("/", ex -> {
            String html = new String(Files.readAllBytes(new File("src/main/assets/app.html").toPath()), StandardCharsets.UTF_8);
            int at = html.indexOf("<head>") + 6;
            send(ex, 200, "text/html; charset=utf-8", (html.substring(0, at) + String.format(HEAD, new JSONArray(names)) + html.substring(at)).getBytes(StandardCharsets.UTF_8));
        });
        srv.createContext("/call/", ex -> {
            JSONObject r = new JSONObject();
            try {
                String name = ex.getRequestURI().getPath().substring(6);
                JSONArray args = new JSONArray(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                r.put("value", call(bridge, name, args));
            } catch (Throwable t) {
                Throwable c = t.getCause() != null ? t.getCause() : t;
                c.printStackTrace();
                try { r.put("error", String.valueOf(c)); } catch (Exception ignore) {}
            }
            send(ex, 200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
        });
        srv.createContext("/js", ex -> {
            // The page sends how many scripts it has run, -1 when it has just loaded, so a reloaded
            // page also gets what a closed page's waiting request took and never ran.
            JSONObject r = new JSONObject();
            synchronized (Web.scripts) {
                int n = Integer.parseInt(ex.getRequestURI().getQuery());
                if (n < 0 || n > Web.scripts.size()) n = Web.ran; else Web.ran = Math.max(Web.ran, n);
                long end = System.currentTimeMillis() + 20000, w;
                try { while (Web.scripts.size() <= n && (w = end - System.currentTimeMillis()) > 0) Web.scripts.wait(w); } catch (InterruptedException ignore) {}
                try { r.put("n", Web.scripts.size()).put("s", new JSONArray(Web.scripts.subList(n, Web.scripts.size()))); } catch (Exception ignore) {}
            }
            send(ex, 200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
        });
        srv.createContext("/file/", ex -> {
            File f = new File(java.net.URLDecoder.decode(ex.getRequestURI().getRawPath().substring(5), "UTF-8")).getCanonicalFile();
            boolean inside = false;
            for (File r : roots) if (r != null && f.getPath().startsWith(r.getCanonicalPath() + File.separator)) inside = true;
            if (!inside || !f.isFile()) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
            String type = Files.probeContentType(f.toPath());
            send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
        });
        srv.start();
        System.out.println("Page served on http://127.0.0.1:" + port + "/ (notes folder " + bridge.store.root + ")");
        while (true) {
            idle(20);
            if (!act.isFinishing()) continue;
            System.out.println("App.exitApp(): the app finished; opening it again as from the launcher.");
            ctl.pause().stop().destroy();
            ctl = Robolectric.buildActivity(MainActivity.class).setup();
            act = ctl.get();
            bridge = act.bridge;
            synchronized (Web.scripts) { Web.scripts.add("location.reload()"); Web.ran = Web.scripts.size(); Web.scripts.notifyAll(); }
        }
    }

    static void idle(long ms) throws InterruptedException {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    /** Calls a @JavascriptInterface method by name and argument count, converting as a WebView does. */
    static Object call(Object target, String name, JSONArray args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] ps = m.getParameterTypes();
            if (ps.length != args.length()) continue;
            Object[] vs = new Object[ps.length];
            for (int i = 0; i < ps.length; i++) {
                Object v = args.isNull(i) ? null : args.get(i);
                if (ps[i] == String.class) vs[i] = v == null ? null : String.valueOf(v);
                else if (ps[i] == int.class) vs[i] = v instanceof Number ? ((Number) v).intValue() : 0;
                else if (ps[i] == long.class) vs[i] = v instanceof Number ? ((Number) v).longValue() : 0L;
                else if (ps[i] == boolean.class) vs[i] = Boolean.TRUE.equals(v);
                else vs[i] = v;
            }
            Object r = m.invoke(target, vs);
            return r == null ? JSONObject.NULL : r;
        }
        throw new NoSuchMethodException(name + "/" + args.length());
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
