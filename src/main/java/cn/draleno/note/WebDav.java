/*
 * Talks WebDAV to one server through a hand-built HTTP/1.1 exchange on a plain or TLS socket,
 * sending Basic credentials on every request. req is the single path to the network. It waits in
 * paceNow, writes the request with Connection: close, reads until the server closes, and turns the
 * bytes into a Resp. mkcol, put, get, del and listItems wrap it with their own success codes and
 * retry rules. The static pacing clock is shared by every instance, while diag, diagDetail,
 * lastTarget, lastMs, lastCode and the list counters describe only this instance's latest call.
 */
package cn.draleno.note;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WebDav {
    public String base, user, pass;

    // ===== 全局节流（静态，跨实例共享）=====
    static final Object PACE_LOCK = new Object();
    /**
     * Time the last globally paced request was let through; read and written only under PACE_LOCK.
     */
    static long lastReqAt = 0;
    // 两次请求之间的最小间隔（毫秒）
    public static long paceGapMs = 3000;

    /**
     * lastCode is the parsed status of the last reply that came back, 0 when its status line had
     * no number; the timeouts are milliseconds for connecting and for each socket read.
     */
    public int lastCode=0, connectTimeoutMs=10000, readTimeoutMs=30000;
    /**
     * diag is empty after success, or one of timeout, refused, unreachable, connect, dns, io or
     * nothttp; diagDetail holds the exception text or the start of a non-HTTP reply.
     */
    public String diag = "", diagDetail = "";
    /**
     * host:port of the last request, set before connecting so it is there even when connecting
     * fails.
     */
    public String lastTarget = "";
    /**
     * Milliseconds the last request took, connect time included.
     */
    public long lastMs = 0;
    // <0 = 走全局 pace()（paceGapMs）；0 = 不限速；>0 = 该实例自己的间隔
    public long paceOverrideMs = -1L;
    // 该实例自己的上次发包时间；仅 >0 路径使用
    private final Object ownPaceLock = new Object();
    private long ownLastReqAt = 0;
    // 最近一次 listItems（PROPFIND）的 HTTP 状态码 + 命中数。
    // 上层能根据 lastListCode 区分 "服务器没这个目录"（404）和鉴权/服务端失败。
    // 0 = 尚未调用过或请求异常。
    public int lastListCode = 0;
    public int lastListCount = 0;

    static void pace() {
        // Sleeping while holding the lock queues every instance behind one clock, e.g. last at
        // 1000, gap 3000, now 2500 gives a 1500 ms sleep; an interrupt cuts the wait short and
        // keeps the thread's interrupt flag set.
        synchronized (PACE_LOCK) {
            long now = System.currentTimeMillis();
            long wait = (lastReqAt + paceGapMs) - now;
            if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            // The clock is stamped after the sleep, so gaps are measured from when each caller was
            // released.
            lastReqAt = System.currentTimeMillis();
        }
    }

    // 分类记录一次失败到 diag/diagDetail + lastMs
    void noteFail(String tag, Throwable t, long t0) {
        diag = tag;
        diagDetail = t == null ? "" : t.toString();
        lastMs = System.currentTimeMillis() - t0;
    }
    static void closeQuiet(Socket s) { if (s != null) try { s.close(); } catch (Exception ignore) {} }

    // per-instance pace（通过 paceOverrideMs 控制）
    //   <0 → 走全局 pace()；0 → 不限速；>0 → 该实例自己的间隔
    void paceNow() {
        long ov = paceOverrideMs;
        if (ov < 0) { pace(); return; }
        if (ov == 0) return;
        synchronized (ownPaceLock) {
            long now = System.currentTimeMillis();
            long wait = (ownLastReqAt + paceOverrideMs) - now;
            if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            ownLastReqAt = System.currentTimeMillis();
        }
    }

    // 去掉零宽空格、不换行空格、BOM 和所有空白
    static String cleanCred(String s) {
        if (s == null) return "";
        // Whitespace is removed everywhere, not just at the ends, so a value with an inner space
        // is sent without it; null becomes empty.
        return s.replace("\u200b", "").replace("\u00a0", "").replace("\ufeff", "")
                .replaceAll("\\s+", "");
    }

    public WebDav(String base, String user, String pass) {
        this.base = base; this.user = cleanCred(user); this.pass = cleanCred(pass);
        // base must be non-null; the trailing slash lets url() append segments directly.
        if (!this.base.endsWith("/")) this.base += "/";
    }
    // 坚果云 WebDAV 根 URL
    public static String nutstore() { return "https://dav.jianguoyun.com/dav/"; }

    String url(String rel, boolean forDir) {
        StringBuilder sb = new StringBuilder(base);
        String p = rel == null ? "" : rel;
        // 逐段 URL 编码（空格用 %20），段之间用 / 连接
        boolean first = true;
        // Empty segments vanish, so "a//b/" yields a/b; e.g. "notes/my file.md" becomes base plus
        // notes/my%20file.md, and a literal plus is already %2B before the replace.
        for (String part : p.split("/")) {
            if (part.isEmpty()) continue;
            if (!first) sb.append('/');
            try { sb.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20")); }
            catch (Exception e) { sb.append(part); }
            first = false;
        }
        // MKCOL and PROPFIND get a trailing slash; an empty rel leaves base itself, which already
        // ends with one.
        if (forDir && sb.charAt(sb.length()-1) != '/') sb.append('/');
        return sb.toString();
    }

    /**
     * retryAfterSec keeps only a whole-second Retry-After value, and any other form leaves 0; code
     * stays 0 when the status line can't be parsed.
     */
    public static class Resp { public int code; public String status=""; public byte[] body=new byte[0]; public long retryAfterSec = 0; }

    public Resp req(String method, String rel, byte[] body, String... hdrs) throws IOException {
        paceNow();  // 节流
        boolean forDir = "MKCOL".equals(method) || "PROPFIND".equals(method);
        URL u = new URL(url(rel, forDir));
        boolean ssl = u.getProtocol().toLowerCase(Locale.US).equals("https");
        // With no port in the URL, 443 or 80 is chosen by scheme.
        int port = u.getPort() > 0 ? u.getPort() : (ssl ? 443 : 80);
        lastTarget = u.getHost() + ":" + port;
        diag = ""; diagDetail = "";
        long t0 = System.currentTimeMillis();
        Socket s = null;
        try {
            if (ssl) {
                s = SSLSocketFactory.getDefault().createSocket();
                s.connect(new InetSocketAddress(u.getHost(), port), connectTimeoutMs);
                s.setSoTimeout(readTimeoutMs); // the handshake waits no longer than a read
                SSLSocket ss = (SSLSocket) s;
                // On API 24 and later the TLS layer also checks the certificate name during the
                // handshake; the explicit verifier below runs on every level, and its exception
                // ends up in the io branch.
                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        SSLParameters p = ss.getSSLParameters();
                        p.setEndpointIdentificationAlgorithm("HTTPS");
                        ss.setSSLParameters(p);
                    } catch (Exception ignore) {}
                }
                ss.startHandshake();
                // 证书必须与主机名匹配
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(u.getHost(), ss.getSession()))
                    throw new SSLPeerUnverifiedException("hostname mismatch: " + u.getHost());
            } else {
                s = new Socket();
                s.connect(new InetSocketAddress(u.getHost(), port), connectTimeoutMs);
            }
        } catch (SocketTimeoutException ste) { noteFail("timeout", ste, t0); closeQuiet(s); throw ste; }
          catch (ConnectException ce) { String m = String.valueOf(ce.getMessage()).toLowerCase(Locale.US); String tag = m.indexOf("refused") >= 0 ? "refused" : m.indexOf("unreachable") >= 0 ? "unreachable" : "connect"; noteFail(tag, ce, t0); closeQuiet(s); throw ce; }
          catch (UnknownHostException uh) { noteFail("dns", uh, t0); closeQuiet(s); throw uh; }
          catch (IOException io) { noteFail("io", io, t0); closeQuiet(s); throw io; }
        // From here on each read waits at most readTimeoutMs; failures after connecting are not
        // sorted into diag, but the finally still sets lastMs and closes the socket.
        s.setSoTimeout(readTimeoutMs);
        try {
            String path = u.getPath(); if (path.isEmpty()) path = "/";
            StringBuilder req = new StringBuilder();
            req.append(method).append(" ").append(path).append(" HTTP/1.1\r\n");
            req.append("Host: ").append(u.getHost());
            // The port is left out of Host only for https on 443, or for plain http with no port
            // in the URL; http with an explicit :80 still carries it.
            if (!(ssl&&port==443) && !(!ssl&&u.getPort()==-1&&port==80)) req.append(":").append(port);
            req.append("\r\n");
            // Credentials go with every request; null user or pass is sent as empty.
            req.append("Authorization: Basic ").append(Base64.encodeToString(((user==null?"":user)+":"+(pass==null?"":pass)).getBytes("UTF-8"), Base64.NO_WRAP)).append("\r\n");
            req.append("User-Agent: DralenoNote/1.0").append("\r\n");
            // Content-Length is always sent, 0 for a null body.
            req.append("Content-Length: ").append(body==null?0:body.length).append("\r\n");
            // Each extra header must be a full "Name: value" string; it is written verbatim.
            if (hdrs != null) for (String h : hdrs) req.append(h).append("\r\n");
            // Connection: close lets readAll take end of stream as end of response, so
            // Content-Length is never read back.
            req.append("Connection: close").append("\r\n\r\n");
            OutputStream out = s.getOutputStream(); out.write(req.toString().getBytes("UTF-8"));
            if (body != null) out.write(body);
            out.flush();
            byte[] buf = readAll(s.getInputStream());
            // Head and body split at the first blank line; without one the whole reply counts as
            // head and the body is empty.
            int idx = indexOf(buf, "\r\n\r\n".getBytes()); if (idx<0) idx=buf.length;
            String head = new String(buf, 0, idx, "UTF-8");
            if (!head.startsWith("HTTP/")) { diag = "nothttp"; diagDetail = head.length()>120 ? head.substring(0,120) : head; }
            byte[] bodyRaw = Arrays.copyOfRange(buf, Math.min(idx+4, buf.length), buf.length);
            Resp r = new Resp();
            String[] lines = head.split("\r\n");
            r.status = lines.length>0?lines[0]:"";
            for (String ln : lines) {
                // Header names match case-insensitively; the 12 characters of "retry-after:" are
                // skipped before parsing.
                if (ln.toLowerCase(Locale.US).startsWith("retry-after:")) { try { r.retryAfterSec = Long.parseLong(ln.substring(12).trim()); } catch (NumberFormatException ignore) {} }
            }
            // The code is the second space-separated token, e.g. "HTTP/1.1 207 Multi-Status" gives
            // 207.
            if (lines.length>0) { String[] sl = lines[0].split(" "); if (sl.length>1) { try{r.code=Integer.parseInt(sl[1]);}catch(NumberFormatException e){} } }
            // Only the exact lowercase text "transfer-encoding: chunked", with one space, sends
            // the body through dechunk.
            r.body = head.toLowerCase(Locale.US).contains("transfer-encoding: chunked") ? dechunk(bodyRaw) : bodyRaw;
            lastCode = r.code;
            return r;
        } finally { lastMs = System.currentTimeMillis() - t0; try { s.close(); } catch (IOException ignore) {} }
    }

    static int indexOf(byte[] a, byte[] b) {
        // Plain byte search returning the first match; an empty needle matches at 0.
        outer: for (int i=0; i+b.length<=a.length; i++) {
            for (int j=0; j<b.length; j++) if (a[i+j]!=b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] dechunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i=0;
        while (i<in.length) {
            // Finds the CRLF ending the size line; if there is none, decoding stops.
            int nl = i; while (nl<in.length && !(in[nl]=='\r' && nl+1<in.length && in[nl+1]=='\n')) nl++;
            if (nl>=in.length) break;
            String sizeHex = new String(in, i, nl-i).trim();
            // Size is hex with any ;extension dropped; a bad size ends decoding with what has been
            // collected so far.
            int sz; try { sz=Integer.parseInt(sizeHex.split(";")[0].trim(),16); } catch(Exception e){ break; }
            i=nl+2; if (sz==0) break;
            int len = Math.min(sz, in.length-i);
            // A short final chunk is copied as far as it goes, and +2 skips the CRLF after the
            // data; e.g. "5\r\nhello\r\n0\r\n\r\n" yields hello.
            out.write(in, i, len); i+=len+2;
        }
        return out.toByteArray();
    }

    public boolean mkcol(String rel) {
        try {
            Resp r = req("MKCOL", rel, null);
            Log.i("QB","MKCOL "+rel+" -> "+r.code);
            // 201 means created and 405 is what WebDAV sends for an existing collection; 301 and
            // 409 also count as success, and any exception gives false.
            return r.code==201||r.code==405||r.code==301||r.code==409;
        } catch (Exception e) { Log.e("QB","MKCOL failed: "+rel, e); return false; }
    }
    public boolean put(String rel, byte[] content) { return put(rel, content, "text/markdown; charset=utf-8"); }
    // 2 参数版本转发到这里
    public boolean put(String rel, byte[] content, String contentType) {
        // 503 限流下退避（Retry-After 或 15s/30s/45s，最多 60s），共 3 次
        String hdr = "Content-Type: " + (contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType);
        // Each attempt is also paced by req; e.g. a 503 with Retry-After 120 sleeps min(120000,
        // 60000) = 60000 ms, and without Retry-After 15000, 30000, then 45000 ms.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                Resp r = req("PUT", rel, content, hdr);
                if (r.code >= 200 && r.code < 300) return true;
                if (r.code >= 400 && r.code < 500) return false;  // 4xx 客户端错误，不重试
                // Every other code, including 0, 3xx and 5xx other than 503, waits 300, 600, then
                // 900 ms; the wait also follows the last attempt before false is returned.
                if (r.code != 503) { Thread.sleep((attempt+1)*300); continue; }
                Thread.sleep(Math.min(r.retryAfterSec > 0 ? r.retryAfterSec*1000L : (attempt+1)*15000L, 60000));
            } catch (InterruptedException ie) { return false; }
            catch (Exception e) { try { Thread.sleep((attempt+1)*300); } catch (InterruptedException ie) { return false; } }
        }
        // Reached only after three attempts without a 2xx or 4xx.
        return false;
    }
    /**
     * Same retry rules as put; a 2xx always returns the body array, so null means only a 4xx or
     * exhausted attempts.
     */
    public byte[] get(String rel) {
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                Resp r = req("GET", rel, null);
                if (r.code >= 200 && r.code < 300) return r.body;
                if (r.code >= 400 && r.code < 500) return null;
                if (r.code != 503) { Thread.sleep((attempt+1)*300); continue; }
                Thread.sleep(Math.min(r.retryAfterSec > 0 ? r.retryAfterSec*1000L : (attempt+1)*15000L, 60000));
            } catch (InterruptedException ie) { return null; }
            catch (Exception e) { try { Thread.sleep((attempt+1)*300); } catch (InterruptedException ie) { return null; } }
        }
        return null;
    }
    public boolean del(String rel) {
        try {
            Resp r = req("DELETE", rel, null);
            // 404 counts as success, so deleting something already gone is not an error.
            return r.code==200||r.code==204||r.code==404;
        } catch (Exception e) { return false; }
    }

    // 百分号解码：%XX 作为单个字节收集，其余字符按 UTF-8 写入，
    // 最后把整个字节数组按 UTF-8 解码一次。
    static String pctDecode(String s) {
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A % needs two following characters; a bad hex pair falls through and the % is kept
            // literally.
            if (c == '%' && i + 2 < s.length()) {
                try { bb.write(Integer.parseInt(s.substring(i+1, i+3), 16)); i += 2; continue; }
                catch (Exception ignore) {}
            }
            // e.g. "%E4%B8%AD" collects three bytes that are decoded together as one UTF-8
            // character, while a plus stays a plus.
            try { bb.write(String.valueOf(c).getBytes("UTF-8")); }
            catch (Exception e) { bb.write(c); }
        }
        try { return new String(bb.toByteArray(), "UTF-8"); } catch (Exception e) { return s; }
    }

    // PROPFIND 结果项：相对 base 的路径 + 是否是目录 + content-length + etag。
    public static class Item {
        public String path; public boolean dir;
        public long size = -1;   // -1 = 服务器没回这个属性
        public String etag = "";
        Item(String p, boolean d) { path = p; dir = d; }
    }
    // Depth: 1 只看自身和直接子项（自身被过滤掉）。
    //   - 503 时按 Retry-After 重试一次；没 Retry-After 就 15s，最多 30s
    //   - lastListCode/lastListCount 给上层用
    public List<Item> listItems(String rel) {
        List<Item> out = new ArrayList<>();
        // Counters are cleared first, so an exception leaves lastListCode at 0.
        lastListCode = 0;
        lastListCount = 0;
        try {
            Resp r = req("PROPFIND", rel, null, "Depth: 1", "Content-Type: application/xml");
            if (r.code == 503) {
                // 一次重试；Retry-After 没给就 15s 兜底
                long wait = r.retryAfterSec > 0 ? r.retryAfterSec * 1000L : 15000L;
                wait = Math.min(wait, 30000L);  // 最多 30s
                Thread.sleep(wait);
                // The retried response replaces the first, whatever its code.
                r = req("PROPFIND", rel, null, "Depth: 1", "Content-Type: application/xml");
            }
            lastListCode = r.code;
            // 200 is accepted alongside 207 Multi-Status; other codes return an empty list with
            // lastListCode set.
            if (r.code != 207 && r.code != 200) {
                Log.w("QB","PROPFIND "+rel+" -> "+r.code);
                return out;
            }
            String xml = new String(r.body, "UTF-8");
            // base 路径剥离
            String basePath = "/";
            try { basePath = new URL(base).getPath(); } catch (Exception ignore) {}
            if (!basePath.endsWith("/")) basePath += "/";
            // The requested folder itself is among the responses; cleanRel is its trimmed form,
            // used to drop it.
            String cleanRel = rel == null ? "" : rel.replaceAll("^/+", "").replaceAll("/+$", "");
            // 从每个 <response> 块里提 href、getcontentlength、getetag
            Matcher rm = Pattern.compile(
                "<(?:\\w+:)?response\\b[^>]*>(.*?)</(?:\\w+:)?response>",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(xml);
            // Blocks are matched by regex with any namespace prefix, not parsed as XML; a block
            // without href is skipped.
            while (rm.find()) {
                String block = rm.group(1);
                Matcher hm = Pattern.compile(
                    "<(?:\\w+:)?href[^>]*>([^<]*)<", Pattern.CASE_INSENSITIVE).matcher(block);
                if (!hm.find()) continue;
                String h = hm.group(1).trim();
                String decoded = pctDecode(h);
                // dir is true when the block holds a collection element, with any namespace prefix,
                // or when the href ends in a slash.
                boolean dir = Pattern.compile("<(?:\\w+:)?collection\\b", Pattern.CASE_INSENSITIVE).matcher(block).find() || h.endsWith("/");
                int scheme = decoded.indexOf("://");
                if (scheme >= 0) {
                    int pathStart = decoded.indexOf('/', scheme + 3);
                    decoded = pathStart < 0 ? "/" : decoded.substring(pathStart);
                }
                if (decoded.startsWith(basePath)) decoded = decoded.substring(basePath.length());
                String clean = decoded.replaceAll("^/+", "").replaceAll("/+$", "");
                // e.g. basePath /dav/, rel notes and href /dav/notes/a%20b.md give notes/a b.md;
                // an empty result is the base itself.
                if (clean.isEmpty() || clean.equals(cleanRel)) continue;
                Item it = new Item(clean, dir);
                // content-length
                Matcher lm = Pattern.compile(
                    "<(?:\\w+:)?getcontentlength[^>]*>([^<]*)<",
                    Pattern.CASE_INSENSITIVE).matcher(block);
                if (lm.find()) { try { it.size = Long.parseLong(lm.group(1).trim()); } catch (Exception ignore) {} }
                // etag
                Matcher em = Pattern.compile(
                    "<(?:\\w+:)?getetag[^>]*>([^<]*)<",
                    Pattern.CASE_INSENSITIVE).matcher(block);
                // ETag quotes are removed, so "abc" and W/"abc" become abc and W/abc.
                if (em.find()) { String et = em.group(1).trim(); it.etag = et.replace("\"", ""); }
                out.add(it);
            }
        } catch (Exception e) { Log.e("QB","PROPFIND failed: "+rel, e); }
        // Set on every path, failures included, to the number of items returned.
        lastListCount = out.size();
        return out;
    }

    // 返回 rel 下一层的路径列表（path 相对 base）。非 200/207 或异常一律 []。
    public List<String> list(String rel) {
        List<String> out = new ArrayList<>();
        // Keeps only the paths; the empty-list cases are those of listItems.
        for (Item it : listItems(rel)) out.add(it.path);
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n=in.read(buf))>0) out.write(buf, 0, n);
        // Reading stops only at end of stream, which Connection: close provides; the stream is
        // closed here, and req closes the socket afterwards.
        in.close();
        return out.toByteArray();
    }
}
