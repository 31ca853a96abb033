/*
 * Hosts a note app whose interface is a local HTML page in a WebView, with a native skeleton
 * screen drawn first in the saved theme colour. onCreate applies the theme to the status bar and
 * window, shows the skeleton, and inserts the WebView beneath it after the first frame; hideSplash
 * later fades the skeleton out, or an 8 s timer does. Bridge is exposed to the page as "App" and
 * receives permission, picker, font and notification results, while runJs carries native events
 * into page functions guarded by typeof checks. The theme fields are set by applyThemeBar and
 * replayed in onResume.
 */
package cn.draleno.note;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Null until initWeb runs, which is after the first frame plus 60 ms; runJs and onNewIntent
     * check for null, so calls made before then are dropped rather than queued.
     */
    public WebView web;
    public Bridge bridge;
    View splash;
    View rootView;
    /**
     * themeLight is derived from themeBg through isLightColor and chooses both the status-bar icon
     * style and the skeleton's text colours.
     */
    int themeBg = 0xFFFFFFFF; boolean themeLight = true;   // 默认浅色（=亮条深字），由 applyThemeBar 覆盖
    String themeBgCss = "#ffffff";              // 当前生效色的 CSS 串，onResume 回放用
    static final String PREF = "cfg", KEY_THEME_BG = "qb_theme_bg",
        KEY_THEME_FOLLOW = "qb_theme_follow", KEY_THEME_BG_LIGHT = "qb_theme_bg_light",
        KEY_THEME_BG_DARK = "qb_theme_bg_dark";
    static final int DEF_THEME_BG = 0xFFFFFFFF, BAR_LUMINANCE_THRESHOLD = 150;
    /**
     * Static and volatile, so a write from another thread is seen by onResume on the main thread,
     * which clears it before notifying the page.
     */
    static volatile boolean notesStale = false; // true = 数据已变，onResume 时通知 JS 刷新
    long t0;
    public Uri photoUri;
    public long pickImageSessionId=-1,photoSessionId=-1;
    static final int REQ_PICK=110,REQ_CAM=111,REQ_FONT=112,REQ_PERM=100,REQ_PERM_CAM=120,REQ_PERM_MIC=121,REQ_PERM_NOTIF=122;
    /**
     * Holds the callback of the one runtime permission request in flight; a second askPerm before
     * the result arrives overwrites it, and onRequestPermissionsResult clears both fields.
     */
    public Runnable pendingAction; public String pendingKind="";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        t0=System.currentTimeMillis(); Log.i("QB","onCreate");
        // Must come before buildSplash, which reads themeBg and themeLight; on the main thread
        // applyThemeBar runs synchronously, but rootView and splash are still null here, so only
        // the status bar changes.
        applyThemeBar(readThemeBg(this));       // 主题底色立刻上（同步）

        bridge=new Bridge(this);
        FrameLayout root=new FrameLayout(this); rootView=root; root.setBackgroundColor(themeBg);
        // 原生首页骨架先上屏，首帧绘制后再初始化 WebView
        root.addView(splash=buildSplash(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The listener removes itself on its first call, so the WebView is created once, and the
        // 60 ms delay pushes that setup past the skeleton's first frame.
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            @Override public boolean onPreDraw(){
                try{root.getViewTreeObserver().removeOnPreDrawListener(this);}catch(Exception ignore){}
                Log.i("QB","splash drawn "+(System.currentTimeMillis()-t0)+"ms size="+splash.getWidth()+"x"+splash.getHeight()+" kids="+((ViewGroup)splash).getChildCount());
                root.postDelayed(new Runnable(){@Override public void run(){
                    initWeb(root);   // 闪屏已占位，WebView 插底层
                }},60);
                return true;
            }
        });
        // If the page has already hidden the skeleton, the splash field is null and hideSplash
        // returns, so this timer is harmless.
        splash.postDelayed(new Runnable(){@Override public void run(){hideSplash();}},8000); // 保险：8s fade 释放

        bridge.scheduleAll();
        // The result for REQ_PERM is returned early and ignored in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT>=23)requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},REQ_PERM);
    }

    // WebView 与骨架同容器、骨架在上
    void initWeb(FrameLayout root){
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0); // 仅可调试构建开 chrome://inspect 远程调试
        web=new WebView(this);
        WebSettings s=web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true); s.setAllowUniversalAccessFromFileURLs(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setDefaultTextEncodingName("utf-8");
        if(Build.VERSION.SDK_INT>=29)s.setForceDark(WebSettings.FORCE_DARK_OFF); // 阻断系统暗色反转
        web.setBackgroundColor(themeBg); // 先画底色，避免白闪
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient(){
            @Override public boolean onConsoleMessage(ConsoleMessage m){Log.i("QBJS",m.message()+" @"+m.lineNumber());return true;}
        });
        // The page reaches this object as window.App, which the back-key script in onBackPressed
        // also calls.
        web.addJavascriptInterface(bridge,"App");
        // Index 0 places the WebView below the skeleton, which stays on top until hideSplash
        // removes it.
        if(root!=null)root.addView(web,0,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        Log.i("QB","web ready "+(System.currentTimeMillis()-t0)+"ms");
        web.loadUrl("file:///android_asset/app.html");
    }

    // ===== Theme window bars =====
    // 读取主题底色；开启跟随系统时按当前深浅模式取对应色。
    static String readThemeBg(Context ctx){
        SharedPreferences pf=ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        String bg=pf.getString(KEY_THEME_BG,"#ffffff");
        // The follow flag is ignored below API 29; with it on in night mode and an empty dark key,
        // the plain qb_theme_bg value is kept.
        if(pf.getBoolean(KEY_THEME_FOLLOW,false)&&Build.VERSION.SDK_INT>=29){
            boolean night=(ctx.getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)
                ==Configuration.UI_MODE_NIGHT_YES;
            String auto=pf.getString(night?KEY_THEME_BG_DARK:KEY_THEME_BG_LIGHT,"");
            if(auto!=null&&auto.length()>0)bg=auto;
        }
        return bg!=null?bg:"#ffffff";
    }
    static boolean isLightColor(int c){
        // Weighted luma on 0–255 channels, alpha ignored: #808080 gives 128 (below 150, dark, so
        // light icons); #c0c0c0 gives 192, light.
        return Color.red(c)*0.299+Color.green(c)*0.587+Color.blue(c)*0.114>=BAR_LUMINANCE_THRESHOLD;
    }
    // 状态栏色与字/图标深浅随主题底色，窗口底衬同色。
    // cssHex 存 themeBgCss，onResume 回放用。
    void applyThemeBar(final String cssHex){
        // An unparsable string becomes white, yet themeBgCss keeps the original string, so
        // onResume replays the same fallback.
        int c; try{c=Color.parseColor(cssHex);}catch(Exception e){c=0xFFFFFFFF;}
        final int color=c; final boolean light=isLightColor(color);
        // Field writes and window calls share one Runnable so they all happen on the UI thread;
        // from another thread, the fields change after this method returns.
        Runnable r=new Runnable(){@Override public void run(){
            themeBg=color;
            themeBgCss=cssHex;
            themeLight=light;
            Window w=getWindow();
            w.setStatusBarColor(color);
            if(Build.VERSION.SDK_INT>=23){
                View dv=w.getDecorView(); int f=dv.getSystemUiVisibility();
                // Only the LIGHT_STATUS_BAR bit is toggled; other visibility flags are kept.
                dv.setSystemUiVisibility(light?(f|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR):(f&~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }
            // The null checks cover the early call in onCreate and the time after the skeleton is
            // removed.
            if(rootView!=null)rootView.setBackgroundColor(color);
            if(splash!=null)splash.setBackgroundColor(color);
        }};
        if(Looper.myLooper()==Looper.getMainLooper())r.run(); else runOnUiThread(r);
    }

    // ===== 原生首页骨架 =====
    // 复刻标题栏与 TabBar 布局，不可点、无数据。
    View buildSplash(){
        // Sizes are dp scaled by density; at density 3.0 the 56 dp bars become 168 px.
        float d=getResources().getDisplayMetrics().density;
        int fg=themeLight?0xFF222222:0xFFE0E0E0, on=themeLight?0xFF9AA2AE:0xFF8A8A90; // 文字/未激活
        LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setBackgroundColor(themeBg);
        TextView bar=new TextView(this); bar.setText("\u9996\u9875"); bar.setTextSize(17); bar.setTextColor(fg); bar.setGravity(Gravity.CENTER);
        col.addView(bar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(56*d)));
        // Zero height with weight 1 takes all remaining height, pushing the tab row to the bottom.
        View v=new View(this); col.addView(v,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f)); // 列表区占位
        LinearLayout tab=new LinearLayout(this); tab.setOrientation(LinearLayout.HORIZONTAL); tab.setBackgroundColor(themeBg);
        String[] labels={"\u9996\u9875","\u63d0\u9192","\u5206\u7ec4","\u65e5\u8bb0","\u6211\u7684"};
        // Five equal-weight cells; the first uses the active colour fg, the rest the inactive one,
        // and 26 dp top padding in a 56 dp cell sits each label low.
        for(int i=0;i<5;i++){TextView t=new TextView(this);t.setText(labels[i]);t.setTextSize(11);t.setSingleLine(true);t.setGravity(Gravity.CENTER);
            t.setTextColor(i==0?fg:on); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,(int)(56*d),1f); t.setPadding(0,(int)(26*d),0,0); tab.addView(t,lp);}
        col.addView(tab,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        return col;
    }
    public void hideSplash(){ // 确保在 UI 线程跑
        runOnUiThread(new Runnable(){@Override public void run(){
            final View v=splash;
            // Nulling the field before the fade makes later calls return early and stops
            // applyThemeBar recolouring a view being removed.
            if(v==null||v.getParent()==null) return; splash=null;
            Log.i("QB","splash off "+(System.currentTimeMillis()-t0)+"ms");
            v.animate().alpha(0f).setDuration(160).withEndAction(new Runnable(){@Override public void run(){
                try{((ViewGroup)v.getParent()).removeView(v);}catch(Exception e){}}}).start();
        }});
    }

    // ===== JS 注入 =====
    // evaluateJavascript 仅 UI 线程；统一切主线程
    public void runJs(final String js){runOnUiThread(new Runnable(){@Override public void run(){if(web==null)return;try{web.evaluateJavascript(js,null);}catch(Exception e){}}});}

    // ===== 长截图 =====
    // 把 WebView 撑到整页高后整页绘制，OOM 时降低上限重试，最后 cropTail 裁尾。
    public Bitmap shotWebView(int cssH){
        // Measures and lays out the WebView directly, so callers must be on the UI thread.
        ViewGroup par=(ViewGroup)web.getParent();
        int origW=web.getMeasuredWidth(), origH=web.getMeasuredHeight();
        if(origW<=0) return null;
        float s=web.getScale();
        // 整页高：优先用 JS 传入的 cssH，否则取 getContentHeight；不低于可视高
        int fullH=(cssH>0)?Math.round(cssH*s):(int)(web.getContentHeight()*s); if(fullH<origH)fullH=origH;
        Log.i("QB","shot cssH="+cssH+" scale="+s+" fullH="+fullH+" origW="+origW);
        // measure 撑大后超出父容器，临时关闭 clipChildren
        par.setClipChildren(false);
        try{
            // Height caps in bitmap pixels, tried in order on OOM. With fullH 40000 and origW
            // 1080: cap 30000 gives s2 0.75 and an 810x30000 bitmap; cap 12000 gives s2 0.3 and
            // 324x12000.
            int[] caps={30000,12000};
            for(int attempt=0;attempt<caps.length;attempt++){
                int cap=caps[attempt];
                float s2=(fullH>cap)?(float)cap/fullH:1f;
                try{
                    int w=Math.max(1,Math.round(origW*s2)), h=Math.max(1,Math.round(fullH*s2));
                    // Layout always uses the full unscaled size; only the canvas scale shrinks the
                    // drawing into the smaller bitmap.
                    web.measure(View.MeasureSpec.makeMeasureSpec(origW,View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(fullH,View.MeasureSpec.EXACTLY));
                    web.layout(0,0,origW,fullH);
                    Bitmap bmp=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888); Canvas c=new Canvas(bmp);
                    if(s2<1f)c.scale(s2,s2); c.drawColor(0xFFFFFFFF); web.draw(c); // 透明底先填白
                    Log.i("QB","shot bmp="+w+"x"+h+" s="+s2);
                    return cropTail(bmp); // 裁掉尾部纯色空白
                }catch(OutOfMemoryError oome){ Log.e("QB","shot oom, cap="+cap+", retry lower",oome); continue; }
            }
            Log.e("QB","shotWebView: all caps oom, fullH="+fullH); return null;
        }catch(Throwable t){ Log.e("QB","shotWebView",t); return null; }
        finally{ // 恢复原尺寸与裁剪
            // Runs on every exit, including null returns, restoring the on-screen size and the
            // parent's clipping.
            web.measure(View.MeasureSpec.makeMeasureSpec(origW,View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(origH,View.MeasureSpec.EXACTLY));
            web.layout(0,0,origW,origH); par.setClipChildren(true);
        }
    }
    // 裁掉页尾与底色相同的空白，保留内容下方 56px；若内容尾部颜色与底色不同，用它补满这段留白。
    private static Bitmap cropTail(Bitmap b){
        try{
            int w=b.getWidth(),h=b.getHeight();
            int end=h;
            // Samples every 24th column from x=4 and every other row, so content narrower than
            // these gaps is not detected.
            int x0=4,step=24;
            // 取 x=4 的底行色作背景，自下而上隔行扫描，遇到非背景像素即为内容尾
            int bg=b.getPixel(x0,h-2);
            outer:
            for(int y=h-1;y>=0;y-=2)for(int x=x0;x<w;x+=step){
                // Example: h 3000 with the first differing pixel at y 2000 gives end 2056. An
                // all-background image, or content within 56 rows of the bottom, leaves end at h
                // and returns the input unchanged.
                if(b.getPixel(x,y)!=bg){ end=Math.min(h,y+56); break outer; } }
            if(end<=0||end>=h) return b;
            Bitmap out=Bitmap.createBitmap(b,0,0,w,end);
            try{
                // With end 2056 this samples row 1998, just above the 56-row margin, and paints
                // rows 2000–2056 in that colour when it is not the background.
                int prev=b.getPixel(x0,Math.max(0,end-58));
                if(prev!=bg){
                    Canvas c=new Canvas(out); Paint p=new Paint(); p.setColor(prev); p.setStyle(Paint.Style.FILL);
                    c.drawRect(0,end-56,w,end,p);
                }
            }catch(Throwable t){}
            // The source is recycled only when a distinct bitmap was made, so callers must use
            // only the returned bitmap.
            if(out!=b)b.recycle(); return out;
        }catch(Throwable t){ Log.e("QB","cropTail",t); return b; }
    }

    // ===== 权限 =====
    // 麦克风/相机运行时申请；已授权直接跑，否则申请→授权后调 then，拒绝调 Bridge.permDenied 让 JS 降级收口。
    public void askPerm(final String perm, final String kind, final Runnable then){
        runOnUiThread(new Runnable(){@Override public void run(){
            // Below API 23 permissions are granted at install time, so the action runs at once.
            if(Build.VERSION.SDK_INT<23){then.run();return;}
            boolean ok=false; try{ok=checkSelfPermission(perm)==PackageManager.PERMISSION_GRANTED;}catch(Exception e){}
            if(ok){then.run();return;}
            pendingAction=then; pendingKind=kind;
            // "camera" maps to REQ_PERM_CAM and any other kind to REQ_PERM_MIC; both reach the
            // shared branch in onRequestPermissionsResult, which reports by pendingKind.
            try{requestPermissions(new String[]{perm},"camera".equals(kind)?REQ_PERM_CAM:REQ_PERM_MIC);}
            catch(Exception e){pendingAction=null; bridge.permDenied(kind);}
        }});
    }
    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] res){
        super.onRequestPermissionsResult(code,perms,res);
        if(code==REQ_PERM)return; // 启动时的存储权限申请，结果无需处理
        if(code==REQ_PERM_NOTIF){
            // On denial the settings page is opened as a second route, and false is reported
            // without waiting for the user to return.
            boolean ok=res!=null&&res.length>0&&res[0]==PackageManager.PERMISSION_GRANTED;
            if(ok) bridge.notifyPermDone(true);
            else { openNotifSettings(); bridge.notifyPermDone(false); }
            return;
        }
        boolean ok=res!=null&&res.length>0&&res[0]==PackageManager.PERMISSION_GRANTED;
        // Pending state is cleared before the action runs, so the action may start a new askPerm.
        // An empty result counts as denial; a grant with no pending action does nothing.
        Runnable a=pendingAction; String k=pendingKind; pendingAction=null; pendingKind="";
        if(ok&&a!=null) a.run(); else if(!ok) bridge.permDenied(k);
    }

    public void ensureNotifyPerm(){
        runOnUiThread(new Runnable(){@Override public void run(){
            NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Already enabled reports true without any request.
            if(nm!=null&&nm.areNotificationsEnabled()){ bridge.notifyPermDone(true); return; }
            if(Build.VERSION.SDK_INT>=33){
                try{
                    boolean granted=checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED;
                    // Granted yet disabled cannot be changed by a runtime request, so only the
                    // settings page is offered.
                    if(granted){ openNotifSettings(); bridge.notifyPermDone(false); return; }
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},REQ_PERM_NOTIF);
                    return;
                }catch(Throwable t){ Log.w("QB","notif perm request failed "+t); }
            }
            // Reached below API 33 or when the request throws.
            openNotifSettings(); bridge.notifyPermDone(false);
        }});
    }

    void openNotifSettings(){
        try{
            Intent i;
            // API 26+ opens the app's notification page; older versions fall back to the app
            // details page through a package: URI.
            if(Build.VERSION.SDK_INT>=26){
                i=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName());
            }else{
                i=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:"+getPackageName()));
            }
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }catch(Throwable t){ Log.w("QB","open notification settings failed "+t); }
    }

    // ===== 选取结果 =====
    // 字体结果交给 bridge.onFontResult；相册/拍照结果交给 bridge.onPickResult。
    @Override protected void onActivityResult(int req,int res,Intent data){
        super.onActivityResult(req,res,data);
        if(req==REQ_FONT){
            bridge.onFontResult(req,res,data); return;
        }
        // Any other request code is ignored.
        if(req!=REQ_PICK&&req!=REQ_CAM)return;
        bridge.onPickResult(req,res,data);
    }

    @Override protected void onNewIntent(Intent i) {
        // setIntent makes later getIntent() calls see this intent instead of the launch one.
        super.onNewIntent(i); setIntent(i);
        if (i == null || web == null) return;
        String act = i.getAction();
        if (Intent.ACTION_VIEW.equals(act)||Intent.ACTION_PROCESS_TEXT.equals(act)) { // 外部 VIEW 打开 / 选中文字→导入
            runJs("if(typeof importOpenFile==='function')importOpenFile();"); return;
        }
        String wa = i.getStringExtra("widget_action");
        if (wa == null) return;
        // Because this intent was stored by setIntent, the kept extras stay readable after
        // unlocking.
        if (bridge != null && bridge.locked()) return; // 锁定期间不处理卡片动作，extra 保留在 intent 上
        i.removeExtra("widget_action");
        String nid = i.getStringExtra("note_id"); i.removeExtra("note_id");
        // JSONObject.quote yields an escaped JS string literal, so quotes in the note id cannot
        // break the script.
        if ("new".equals(wa)) runJs("if(typeof newNote==='function')newNote()");
        else if ("open".equals(wa) && nid != null) runJs("if(typeof openNote==='function')openNote("+JSONObject.quote(nid)+")");
    }
    @Override protected void onResume() {
        super.onResume();
        // 回放当前主题条色
        applyThemeBar(themeBgCss);
        runJs("if(typeof onSystemThemeChanged==='function')onSystemThemeChanged();");
        if(bridge!=null)bridge.checkSysFont();
        // 数据在后台被改过：回到前台时让 JS 重新拉取
        if (notesStale) { notesStale = false; runJs("if(typeof onAppResume==='function')onAppResume();"); }
        runJs("if(typeof qbImgSheetResume==='function')qbImgSheetResume();");
    }
    @Override public void onConfigurationChanged(Configuration n){
        super.onConfigurationChanged(n);
        // Notifies the page and rechecks the system font.
        runJs("if(typeof onSystemThemeChanged==='function')onSystemThemeChanged();");
        if(bridge!=null)bridge.checkSysFont();
    }
    @Override public void onBackPressed() {
        // 返回键交给 JS：onBack 未处理时请求退出
        runJs("if(typeof onBack!=='function'||!onBack())"
            +"if(typeof requestExit==='function')requestExit();"
            +"else if(window.App&&App.exitApp)App.exitApp();");
    }
    /**
     * The recorder is released before super.onDestroy, and exceptions are swallowed so destruction
     * still proceeds.
     */
    @Override protected void onDestroy(){ try{ if(bridge!=null)bridge.releaseRecorder(); }catch(Exception e){} super.onDestroy(); }
}
