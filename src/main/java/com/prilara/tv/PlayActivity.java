/*
 * Runs a cloud-desktop session on a TV: a WebView loads a remote-play viewer page, and injected
 * scripts configure that page and report its state back through the YbjTv bridge. onCreate reads
 * the intent extras, wires the buttons and loads the page. Each finished page load calls
 * armViewer, whose script polls the page every 800 ms and feeds onViewerStatus. The first status
 * with a frame wider than 16 px sets picture, clears the overlays, picks the cursor mode and
 * starts the login launch. After that, remote keys, mouse, touch, hardware controllers and the
 * phone pad are turned into input messages for the page's send function. The picture and connected
 * flags gate this forwarding, lastFx/lastFy hold the last normalized pointer position, and
 * remoteVideoW/H drive the letterbox mapping between view pixels and remote coordinates.
 */
package com.prilara.tv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity owns the whole play session. Worker threads do the network calls through CloudApi,
 * and every UI change they cause is posted back to the main thread, so all fields except the few
 * the bridge writes are only touched on the UI thread.
 */
public class PlayActivity extends AppCompatActivity {
    /**
     * Main-thread handler for every delayed step in this class: the assist injection, the second
     * auto-connect, the cursor-hide loop, HUD text steps, move flushes and the stick throttle.
     * onDestroy clears all of its callbacks at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private WebView web;
    private View mask;
    private ImageView localCursor;
    private PhonePadServer phonePad;
    private String sid, gameId, gameName, orderId, token, coverUrl;
    /**
     * launched stops dispatchLaunch from sending a second login for the same picture, and padOn
     * switches the remote's arrow keys between moving the local arrow and sending gamepad state.
     */
    private boolean trial, launched, padOn;
    /**
     * Defaults to true and is then overwritten by the "login" extra, so a launch is attempted
     * unless the caller opts out.
     */
    private boolean wantLogin = true;
    private boolean sawController;
    /**
     * drawerOpen is written by the page through Bridge.drawer and keeps right-clicks inside the
     * page's drawer. softParkVisible makes onViewerStatus and the resume nudge ignore the page
     * while the session is parked in the background.
     */
    private boolean drawerOpen, softParkVisible;
    /**
     * These only take poll values above 16, so a 0x0 report never wipes a known size. Until a real
     * size arrives, the coordinate mapping assumes 1920x1080.
     */
    private int remoteVideoW, remoteVideoH;
    /**
     * Position of the local arrow in WebView pixels. A value of -1 means not placed yet, and
     * ensureLocalCursorCentered then places it at the view's center.
     */
    private float cursorViewX = -1f, cursorViewY = -1f;
    /**
     * Last pointer position sent to the remote, normalized to 0..1 on each axis. It starts at the
     * center, so the dock's right-click button has a target before any movement.
     */
    private float lastFx = 0.5f, lastFy = 0.5f;
    /**
     * Normalized and raw pixel position of the current press. onWebMouse uses them to tell a tap
     * from a drag and to send mousedown where the drag began.
     */
    private float downFx = 0.5f, downFy = 0.5f, downPx, downPy;
    /**
     * mouseDown stops hover moves from being flushed during a press. mouseDrag marks that
     * mousedown has been sent. moveQueued ensures that at most one flushPointerMove is pending.
     */
    private boolean mouseDown, mouseDrag, moveQueued;
    private float queuedNx, queuedNy;
    /**
     * lastLeftClickAt opens a 450 ms double-click window and is zeroed after a dblclick, so a
     * third tap counts as a fresh click. lastMoveAt throttles touch moves to one per 16 ms.
     */
    private long lastLeftClickAt, lastMoveAt;
    /**
     * One fixed Runnable instance, so removeCallbacks can cancel the self-rescheduling hide loop
     * before a new one starts.
     */
    private final Runnable hideCursorKeep = this::keepHideCursor;
    /**
     * Page-side helper injected after each arm. The __ybjTvAssist flag makes repeat runs on the
     * same page return at once. It adds a style that hides the page's drawer and floating button,
     * turns contextmenu into a remote move plus right-click, closes an open drawer when a press
     * lands outside it, and wraps toggleGameSideMenu so the open state reaches YbjTv.drawer 40 ms
     * after each toggle. It also redefines the viewerAction* menu handlers so login retry, parking
     * (30/60/120/240 minutes passed as a string), exit, show-desktop and fullscreen go to the
     * bridge methods.
     */
    private static final String ASSIST =
            "(function(){try{if(window.__ybjTvAssist)return;window.__ybjTvAssist=1;"
            // 抽屉样式：固定宽高，内容区可滚动
            + "var css=document.getElementById('ybj-tv-assist');"
            + "if(!css){css=document.createElement('style');css.id='ybj-tv-assist';"
            + "css.textContent="
            + "'#ybj-game-drawer{width:268px!important;height:100vh!important;height:100dvh!important;max-height:100vh!important;overflow:hidden!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;}'"
            + "+'#ybj-game-drawer>div:nth-child(2){flex:1 1 auto!important;min-height:0!important;overflow-y:auto!important;-webkit-overflow-scrolling:touch!important;touch-action:pan-y!important;overscroll-behavior:contain!important;padding:8px 10px 28px!important;gap:8px!important;}'"
            + "+'#ybj-game-drawer button{padding:4px 6px!important;font-size:11px!important;min-height:0!important;line-height:1.2!important;}'"
            + "+'#drawer-cur-game,#drawer-cur-local{padding:3px 4px!important;gap:0!important;min-height:0!important;}'"
            + "+'#drawer-cur-game>span:first-child,#drawer-cur-local>span:first-child{font-size:10px!important;white-space:nowrap!important;}'"
            + "+'#drawer-cur-game>span:last-child,#drawer-cur-local>span:last-child{display:none!important;}'"
            + "+'#ybj-game-drawer,#ybj-floating-btn{display:none!important;}';"
            + "document.head.appendChild(css);}"
            // 右键 = 远程右键
            + "document.addEventListener('contextmenu',function(e){"
            + "e.preventDefault();e.stopPropagation();"
            + "if(typeof sendInput!=='function'||typeof normPos!=='function')return;"
            + "var np=normPos(e.clientX||0,e.clientY||0);"
            + "sendInput({t:'mouse',a:'move',x:np.x,y:np.y,b:0});"
            + "sendInput({t:'mouse',a:'rightclick',x:np.x,y:np.y,b:2,_ybjForceRight:1});"
            + "},true);"
            // 点抽屉外侧关闭
            + "document.addEventListener('pointerdown',function(e){"
            + "var d=document.getElementById('ybj-game-drawer');"
            + "if(!d||d.style.right!=='0px')return;"
            + "if(d.contains(e.target))return;"
            + "var b=document.getElementById('ybj-floating-btn');"
            + "if(b&&b.contains(e.target))return;"
            + "if(window.toggleGameSideMenu)window.toggleGameSideMenu(false);"
            + "},true);"
            // 抽屉开关状态同步给 YbjTv
            + "function ybjDrawerSync(){var d=document.getElementById('ybj-game-drawer');var open=!!(d&&d.style.right==='0px');if(window.YbjTv&&YbjTv.drawer)YbjTv.drawer(open?'1':'0');}"
            + "var origToggle=window.toggleGameSideMenu;"
            + "window.toggleGameSideMenu=function(force){if(typeof origToggle==='function')origToggle(force);setTimeout(ybjDrawerSync,40);};"
            // 展开分区后滚到可视
            + "var origSec=window.toggleDrawerSection;"
            + "window.toggleDrawerSection=function(id){if(typeof origSec==='function')origSec(id);var el=document.getElementById(id);if(el&&el.style.display!=='none'){setTimeout(function(){try{el.scrollIntoView({block:'start'});}catch(e){}},40);}};"
            // 菜单动作桥接到 YbjTv
            + "window.viewerActionAutoLogin=function(){window.toggleGameSideMenu&&window.toggleGameSideMenu(false);if(window.YbjTv&&YbjTv.retryLogin)YbjTv.retryLogin();else if(typeof toast==='function')toast('上号接口还没就绪');};"
            + "window.viewerActionPark=function(){"
            + "var old=document.getElementById('ybj-tv-park');if(old)old.remove();"
            + "var box=document.createElement('div');box.id='ybj-tv-park';"
            + "box.style.cssText='position:fixed;left:50%;top:50%;transform:translate(-50%,-50%);z-index:10020;width:420px;max-width:92vw;background:#0f172a;color:#e2e8f0;border:1px solid rgba(148,163,184,.4);border-radius:16px;padding:18px;box-shadow:0 16px 40px rgba(0,0,0,.55);';"
            + "box.innerHTML='<div style=\"font-size:18px;font-weight:700;margin-bottom:6px\">挂机保持</div><div style=\"font-size:13px;color:#94a3b8;margin-bottom:14px;line-height:1.5\">云电脑不关机，到时间或你点退出释放才停。请选时长。</div><div id=\"ybj-tv-park-row\" style=\"display:grid;grid-template-columns:1fr 1fr;gap:8px\"></div><button id=\"ybj-tv-park-x\" style=\"margin-top:12px;width:100%;padding:10px;border-radius:8px;border:1px solid rgba(255,255,255,.15);background:transparent;color:#cbd5e1\">取消</button>';"
            + "document.body.appendChild(box);"
            + "var row=document.getElementById('ybj-tv-park-row');"
            + "[[30,'30 分钟'],[60,'1 小时'],[120,'2 小时'],[240,'4 小时']].forEach(function(it){"
            + "var b=document.createElement('button');b.textContent=it[1];"
            + "b.style.cssText='padding:12px 8px;border-radius:10px;border:1px solid #6366f1;background:rgba(99,102,241,.2);color:#fff;font-weight:700';"
            + "b.onclick=function(ev){ev.stopPropagation();box.remove();if(window.YbjTv)YbjTv.park(String(it[0]));};"
            + "row.appendChild(b);});"
            + "document.getElementById('ybj-tv-park-x').onclick=function(ev){ev.stopPropagation();box.remove();};"
            + "window.toggleGameSideMenu&&window.toggleGameSideMenu(false);};"
            + "window.viewerActionExit=function(){if(window.YbjTv)YbjTv.endPlay();};"
            + "window.viewerActionShowDesktop=function(){window.toggleGameSideMenu&&window.toggleGameSideMenu(false);if(window.YbjTv&&YbjTv.showDesktop)YbjTv.showDesktop();};"
            + "window.viewerActionToggleFs=function(){window.toggleGameSideMenu&&window.toggleGameSideMenu(false);try{var el=document.documentElement;var req=el.requestFullscreen||el.webkitRequestFullscreen;if(document.fullscreenElement){document.exitFullscreen();}else if(req){req.call(el);}}catch(e){}if(window.YbjTv)YbjTv.toggleImmersive();};"
            + "}catch(e){}})();";

    /**
     * The order matters: the extras must be read before loadViewer builds the URL from sid, and
     * the WebViewClient must be set before loading, or onPageFinished would never call armViewer
     * for the first page.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        CloudApi.bind(this);
        setContentView(R.layout.activity_play);
        token = TvPrefs.token(this);
        sid = getIntent().getStringExtra("sid");
        gameId = getIntent().getStringExtra("gameId");
        gameName = getIntent().getStringExtra("name");
        orderId = getIntent().getStringExtra("orderId");
        trial = getIntent().getBooleanExtra("trial", false);
        wantLogin = getIntent().getBooleanExtra("login", true);
        // A resume entry clears the stored park record and sets fromResume. That changes the
        // waiting texts to show the game name, and on the first frame it schedules
        // softNudgeAfterHardResume 400 ms later.
        if (getIntent().getBooleanExtra("resume", false)) {
            // 恢复进入：清掉挂机记录
            TvPrefs.clearPark(this);
            fromResume = true;
        }
        coverUrl = getIntent().getStringExtra("cover");
        // The sid is stored only when it is non-empty, so a launch without a session keeps the
        // previous last-played sid.
        if (sid != null && !sid.isEmpty()) TvPrefs.saveLastPlaySid(this, sid);
        if (coverUrl != null && !coverUrl.isEmpty()) {
            Glide.with(this).load(coverUrl).centerCrop().into((ImageView) findViewById(R.id.play_cover));
        }
        // Tapping the launch HUD hides it early. The 75 s timer in showLaunchHud would hide it
        // anyway.
        findViewById(R.id.play_hud).setOnClickListener(v -> v.setVisibility(View.GONE));
        mask = findViewById(R.id.play_mask);
        ((TextView) findViewById(R.id.play_name)).setText(gameName != null ? gameName : "云电脑");

        findViewById(R.id.play_exit).setOnClickListener(v -> finish());
        findViewById(R.id.play_retry).setOnClickListener(v -> reload());
        findViewById(R.id.play_show).setOnClickListener(v -> nudgeVideo());
        findViewById(R.id.play_menu).setOnClickListener(v -> toggleOps());
        findViewById(R.id.play_pad).setOnClickListener(v -> togglePad());
        findViewById(R.id.play_phone).setOnClickListener(v -> showPhonePad());
        findViewById(R.id.play_keys).setOnClickListener(v -> showKeys());
        findViewById(R.id.play_type).setOnClickListener(v -> showType());
        // Uses the last known pointer position, not a fresh one. Right-clicks repeated within 400
        // ms are dropped inside sendPhoneMouse.
        findViewById(R.id.play_right).setOnClickListener(v -> { sendPhoneMouse("rightclick", lastFx, lastFy, true); });
        findViewById(R.id.play_desk).setOnClickListener(v -> showDesktop());
        findViewById(R.id.play_park).setOnClickListener(v -> askPark());
        findViewById(R.id.play_quit).setOnClickListener(v -> endCloud());

        web = findViewById(R.id.play_web);
        // A black background keeps the letterbox bars and the gap before the first frame dark.
        web.setBackgroundColor(0xFF000000);
        // 隐藏系统鼠标指针，由本地箭头代替
        try {
            // PointerIcon is a platform API from Android 7.0 (API 24). Any Throwable is swallowed,
            // so on older systems the system pointer simply stays visible next to the local arrow.
            web.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL));
        } catch (Throwable ignored) {}

        // The local arrow is only a visual. It is made non-clickable and non-focusable so presses
        // and D-pad focus go to the WebView underneath, and it is raised 24 dp so it draws above
        // the video.
        localCursor = findViewById(R.id.play_cursor);
        if (localCursor != null) {
            localCursor.setClickable(false);
            localCursor.setFocusable(false);
            localCursor.setVisibility(View.GONE);
            try {
                localCursor.setElevation(getResources().getDisplayMetrics().density * 24f);
            } catch (Throwable ignored) {}
        }
        // The separate touch layer is disabled, so all touch and mouse input reaches the WebView
        // listener directly.
        View touch = findViewById(R.id.play_touch);
        touch.setVisibility(View.GONE);
        touch.setClickable(false);
        touch.setOnTouchListener(null);
        web.setContextClickable(true);
        // 鼠标悬停移动：更新本地箭头并合并发送 move
        web.setOnHoverListener((v, e) -> {
            // Hover moves count only after the first frame and outside the right-edge menu strip.
            // A change below 0.002 on both axes is ignored; on a 1920 px wide content area that is
            // under 4 px. Returning false lets the WebView still see the hover.
            if (picture && e.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) {
                if (onMenuSide(v, e.getX())) return false;
                placeLocalCursor(v, e.getX(), e.getY());
                float[] n = mapViewToNorm(v, e.getX(), e.getY());
                float nx = n[0], ny = n[1];
                if (Math.abs(nx - lastFx) < 0.002f && Math.abs(ny - lastFy) < 0.002f) return false;
                lastFx = nx;
                lastFy = ny;
                queuePointerMove(nx, ny);
            }
            return false;
        });
        // Presses, drags and releases on the video go through onWebMouse, which turns them into
        // remote click, double-click or drag messages.
        web.setOnTouchListener(this::onWebMouse);
        // A context click (for example the secondary mouse button) becomes a remote right-click.
        // While the page's drawer is open it returns false, so the page handles it instead.
        web.setOnContextClickListener(v -> {
            if (picture && !drawerOpen) {
                sendPhoneMouse("rightclick", lastFx, lastFy, true);
                return true;
            }
            return false;
        });

        // Bridge methods are called on a WebView-owned thread, not the main thread, which is why
        // most of them post their work to ui.
        web.addJavascriptInterface(new Bridge(), "YbjTv");
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        // 允许无手势自动播放
        st.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A request without a URL gets an empty path, so it never matches and falls
                // through to the default loading.
                String path = request.getUrl() == null ? "" : request.getUrl().getPath();
                // 从 assets 以同源路径提供安卓适配脚本
                if ("/__ybj__/remote_play_viewer_android.js".equals(path)) {
                    try {
                        byte[] js = readAsset("remote_play_viewer_android.js");
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        headers.put("Cache-Control", "no-store");
                        return new WebResourceResponse("application/javascript", "utf-8", 200, "OK",
                                headers, new ByteArrayInputStream(js));
                    } catch (Exception ignored) {}
                }
                return super.shouldInterceptRequest(view, request);
            }
            // Runs on every finished load, including reloads, so the token, flags and poller are
            // injected again into each fresh page.
            @Override public void onPageFinished(WebView v, String u) { armViewer(); }
        });
        loadViewer();
    }

    /**
     * openedAt measures how many seconds the "no picture" branch has waited. armedAgain limits the
     * second auto-connect to one per load. fromResume is consumed by the first frame.
     */
    private long openedAt;
    private boolean connected, armedAgain, fromResume;
    /** 已收到远程画面 */
    private boolean picture;
    /** 本次画面已切换过电视光标模式 */
    private boolean cursorCleaned;
    /**
     * Resets all per-load state and shows the cover and mask again, so a reload starts from the
     * same waiting screen as the first load. Removing hideCursorKeep stops the previous page's
     * hide loop.
     */
    private void loadViewer() {
        openedAt = System.currentTimeMillis();
        connected = false;
        picture = false;
        cursorCleaned = false;
        showLocalArrow = true;
        ui.removeCallbacks(hideCursorKeep);
        if (localCursor != null) localCursor.setVisibility(View.GONE);
        launched = false;
        findViewById(R.id.play_cover).setVisibility(View.VISIBLE);
        armedAgain = false;
        lastStatus = "";
        mask.setVisibility(View.VISIBLE);
        setStage("正在打开观看页", "准备连接云电脑", 12, false);
        // The session goes into the fragment, so it stays in the page and is not sent to the
        // server in the request. A null sid becomes an empty value.
        String url = "https://www.cloudplay.example/api/v1/remote-play/viewer?shell=android&intent=rent&embed=1&auto=1#session="
                + (sid == null ? "" : sid) + "&app=1&shell=android&intent=rent&embed=1&auto=1";
        web.loadUrl(url);
    }

    /**
     * Hides the retry button first, so it does not stay visible while the new load runs.
     */
    private void reload() { findViewById(R.id.play_retry).setVisibility(View.GONE); loadViewer(); }

    /**
     * Injects one script per page load. The first part wraps RTCPeerConnection once, guarded by
     * __ybjVp8: when a video transceiver is added and the receiver exposes codec capabilities, the
     * list is reordered with the VP8 entries first and the other codecs after them. The rest
     * stores the token under two keys in both session and local storage, fills the sid and
     * manual-token inputs, sets the android-shell flags, hides the video controls, and adds the
     * adapter script once, calling __ybjTryAutoConnect after it loads or at once if it is already
     * there.
     */
    private void armViewer() {
        if (web == null || isFinishing()) return;
        // A null token becomes an empty string. JSONObject.quote escapes the token and sid into
        // valid JS string literals, so quotes in them cannot break the script.
        String t = token == null ? "" : token;
        // The poller is started once per page (guarded by __ybjTvPoll). Every 800 ms it reports
        // {w,h,ice,sb,hasStream}. While a stream exists but the frame is not wider than 8 px, it
        // retries playback and asks for a keyframe. If ICE is up or the video is wider than 16 px
        // but the input channel is not open, it counts polls and requests a new offer on the 20th
        // and 60th, about 16 s and 48 s in. The count resets once the channel opens.
        String js =
            // 视频收发器优先 VP8
            "(function(){try{window.__ybjTvHideOnce=0;if(!window.__ybjVp8){"
            + "window.__ybjVp8=1;"
            + "var Orig=window.RTCPeerConnection;"
            + "var Wrap=function(cfg){"
            + "var pc=new Orig(cfg);"
            + "var add=pc.addTransceiver&&pc.addTransceiver.bind(pc);"
            + "if(add){"
            + "pc.addTransceiver=function(kind,init){"
            + "var tr=add(kind,init);"
            + "try{"
            + "var k=typeof kind==='string'?kind:'';"
            + "if((k==='video'||(init&&init.kind==='video'))&&tr.setCodecPreferences&&window.RTCRtpReceiver&&RTCRtpReceiver.getCapabilities){"
            + "var caps=RTCRtpReceiver.getCapabilities('video').codecs||[];"
            + "var vp8=caps.filter(function(c){return /vp8/i.test(c.mimeType||'');});"
            + "var rest=caps.filter(function(c){return !/vp8/i.test(c.mimeType||'');});"
            + "if(vp8.length)tr.setCodecPreferences(vp8.concat(rest));"
            + "}"
            + "}catch(e){}"
            + "return tr;"
            + "};"
            + "}"
            + "return pc;"
            + "};"
            + "Wrap.prototype=Orig.prototype;"
            + "window.RTCPeerConnection=Wrap;"
            + "}"
            // 写入 token 与 session
            + "var t=" + JSONObject.quote(t) + ";var sid=" + JSONObject.quote(sid != null ? sid : "") + ";"
            + "if(t){sessionStorage.setItem('youbanjiang_token',t);localStorage.setItem('youbanjiang_token',t);sessionStorage.setItem('token',t);localStorage.setItem('token',t);}"
            + "var input=document.getElementById('sid');if(input&&sid)input.value=sid;"
            + "var manual=document.getElementById('manual-token');if(manual&&t)manual.value=t;"
            // 安卓适配层、隐藏视频控件样式、自动连接
            + "window.__ybjShell='android';window.__ybjForceAndroidAdapter=1;window.__ybjPinnedIntent='rent';"
            + "var css=document.getElementById('ybj-tv-css');if(!css){css=document.createElement('style');css.id='ybj-tv-css';"
            + "css.textContent='#tap-play{display:none!important}video::-webkit-media-controls{display:none!important}video::-webkit-media-controls-start-playback-button{display:none!important}video::-webkit-media-controls-overlay-play-button{display:none!important}';document.head.appendChild(css);}"
            + "if(!document.getElementById('ybj-android-adapter')){var s=document.createElement('script');s.id='ybj-android-adapter';"
            + "s.src=location.origin+'/__ybj__/remote_play_viewer_android.js?v='+Date.now();"
            + "s.onload=function(){try{if(window.__ybjTryAutoConnect)window.__ybjTryAutoConnect();}catch(e){}};document.documentElement.appendChild(s);}"
            + "else{try{if(window.__ybjTryAutoConnect)window.__ybjTryAutoConnect();}catch(e){}}"
            // 每 800ms 把状态回传给 YbjTv
            + "if(!window.__ybjTvPoll){window.__ybjTvPoll=setInterval(function(){try{"
            + "var v=document.getElementById('v');var sb=document.getElementById('sb-text');"
            + "var ice='';try{ice=(typeof pc!=='undefined'&&pc)?String(pc.iceConnectionState):'';}catch(e){}"
            + "if(v){v.controls=false;v.removeAttribute('controls');v.removeAttribute('poster');}"
            + "var o={w:v?v.videoWidth:0,h:v?v.videoHeight:0,ice:ice,sb:sb?sb.textContent:'',hasStream:!!(v&&v.srcObject)};"
            + "if(window.YbjTv)YbjTv.onStatus(JSON.stringify(o));"
            + "if(v&&v.srcObject&&!(v.videoWidth>8)){"
            + "try{if(window.__ybjEnsureVideoPlay)window.__ybjEnsureVideoPlay('tap');}catch(e){}"
            + "try{if(window.__ybjRequestHostKeyframe)window.__ybjRequestHostKeyframe('tv');}catch(e){}"
            + "try{v.muted=true;var p=v.play();if(p&&p.catch)p.catch(function(){});}catch(e){}}"
            // 已连上但输入通道一直没开：重新要 offer
            + "var ch=null;try{ch=(typeof inputCh!=='undefined')?inputCh:window.inputCh;}catch(e){}"
            + "var dc=!!(ch&&ch.readyState==='open');"
            + "var iceUp=(ice==='connected'||ice==='completed');"
            + "if((iceUp||(v&&v.videoWidth>16))&&!dc){"
            + "window.__ybjTvDcN=(window.__ybjTvDcN||0)+1;"
            + "if(window.__ybjTvDcN===20||window.__ybjTvDcN===60){"
            + "var fn=window.postNeedOffer||window.__ybjPostNeedOffer;"
            + "if(typeof fn==='function')fn(false,'dc-recover');"
            + "}"
            + "}"
            + "if(dc)window.__ybjTvDcN=0;"
            + "}catch(e){}},800);}"
            + "}catch(e){}})();";
        // After the arm script, the assist helper follows at 400 ms and a second auto-connect
        // attempt at 900 ms. Both check isFinishing, since the activity may close in between.
        web.evaluateJavascript(js, null);
        ui.postDelayed(this::installAssist, 400);
        ui.postDelayed(this::armViewerOnceMore, 900);
    }

    /**
     * The assist script checks its own flag, so running it again on a page that already has it
     * does nothing.
     */
    private void installAssist() {
        if (web == null || isFinishing()) return;
        web.evaluateJavascript(ASSIST, null);
    }

    /**
     * armedAgain is reset only by loadViewer, so the extra auto-connect fires once per load even
     * if onPageFinished runs several times.
     */
    private void armViewerOnceMore() {
        if (armedAgain || web == null || isFinishing()) return;
        armedAgain = true;
        web.evaluateJavascript(
                "(function(){try{if(window.__ybjTryAutoConnect)window.__ybjTryAutoConnect();}catch(e){}})();", null);
    }

    /**
     * Last status key shown on the mask. It lets onViewerStatus skip redrawing identical text on
     * every 800 ms poll.
     */
    private String lastStatus = "";
    /**
     * Updates the title, detail line and progress bar together. The retry button shows only for
     * terminal states.
     */
    private void setStage(String headline, String sub, int pct, boolean showRetry) {
        ((TextView) findViewById(R.id.play_title)).setText(headline);
        ((TextView) findViewById(R.id.play_detail)).setText(sub);
        ((ProgressBar) findViewById(R.id.play_bar)).setProgress(pct);
        findViewById(R.id.play_retry).setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the main thread with each poll result, and only while no soft-park overlay is
     * showing. A malformed JSON report is dropped without any state change.
     */
    private void onViewerStatus(String json) {
        if (isFinishing() || softParkVisible) return;
        JSONObject o;
        try { o = new JSONObject(json); } catch (Exception e) { return; }
        // A width above 16 px is the signal for a real frame. For example, w=1920 sets picture on
        // the first such poll, and every later poll returns right after the size update.
        int w = o.optInt("w"), h = o.optInt("h");
        if (w > 16) remoteVideoW = w;
        if (h > 16) remoteVideoH = h;
        String ice = o.optString("ice", "");
        String sb = o.optString("sb", "");
        boolean has = o.optBoolean("hasStream");
        // Whole seconds since loadViewer started this load; for example, 46 000 ms gives 46, which
        // passes the 45 s limit below.
        long age = (System.currentTimeMillis() - openedAt) / 1000;
        boolean alive = "connected".equals(ice) || "completed".equals(ice);

        if (w > 16) {
            if (!picture) {
                picture = true;
                connected = true;
                // fromResume is read and cleared in the same step, so the resume nudge happens
                // only for the first frame after a resume entry.
                boolean resumeTap = fromResume;
                fromResume = false;
                // 有画面：清掉所有遮罩
                clearBlockingOverlays();
                // revealDesktop runs before dispatchLaunch. Because launched is still false here,
                // the local arrow is shown first, and the launch HUD hides it again right after.
                revealDesktop();
                dispatchLaunch();
                // 从挂机恢复：再唤醒一次解码
                if (resumeTap) {
                    ui.postDelayed(this::softNudgeAfterHardResume, 400);
                }
                // 显示操作栏
                View dock = findViewById(R.id.play_dock);
                // The dock is raised above the video so its buttons stay reachable once the
                // overlays are gone.
                if (dock != null) { dock.setVisibility(View.VISIBLE); dock.bringToFront(); }
            }
            return;
        }
        // Once a frame has appeared, polls without a frame are ignored, so a short video drop
        // never brings the mask back.
        if (picture) return;

        String step = "正在回到桌面", detail = "挂机恢复中";
        // With neither ICE up nor a stream, there are three outcomes. If the status text holds a
        // failure or missing-token message, or ICE reports failed, it shows failure with retry.
        // Past 45 s it shows "no picture" with retry. Otherwise it shows a 36% waiting stage
        // without retry.
        if (!alive && !has) {
            boolean failed = sb.contains("失败") || sb.contains("缺少令牌") || "failed".equals(ice);
            boolean retry = true;
            int pct = 100;
            if (failed) {
                step = "连接失败"; detail = "请重试";
            } else if (age > 45) {
                step = "还没有画面"; detail = "请返回后重试";
            } else {
                // 恢复进入时显示游戏名
                if (!fromResume) step = "正在连接云电脑";
                if (fromResume) {
                    if (gameName != null && !gameName.isEmpty()) detail = gameName;
                } else {
                    detail = "正在进入桌面";
                }
                pct = 36;
                retry = false;
            }
            // The retry flag is part of the key, so the same texts with and without the retry
            // button count as different stages.
            String key = step + detail + retry;
            if (key.equals(lastStatus)) return;
            lastStatus = key;
            setStage(step, detail, pct, retry);
            // The show-picture button is hidden while nothing is connected, since asking for a
            // keyframe is pointless then.
            findViewById(R.id.play_show).setVisibility(View.GONE);
            return;
        }
        // ICE is up or a stream is attached but no frame has arrived yet, so connected is set and
        // progress moves to 70%.
        connected = true;
        if (!fromResume) step = "正在连接云电脑";
        if (fromResume) {
            if (gameName != null && !gameName.isEmpty()) detail = gameName;
        } else {
            detail = "正在进入桌面";
        }
        String key = step + detail + "entering";
        if (!key.equals(lastStatus)) {
            lastStatus = key;
            setStage(step, detail, 70, false);
        }
    }

    /** 有画面后清掉遮罩、封面、触摸层与启动提示 */
    private void clearBlockingOverlays() {
        // The mask is also made non-clickable and non-focusable, so even while it is being hidden
        // it cannot absorb presses or D-pad focus.
        if (mask != null) {
            mask.setVisibility(View.GONE);
            mask.setClickable(false);
            mask.setFocusable(false);
        }
        View cov = findViewById(R.id.play_cover);
        if (cov != null) cov.setVisibility(View.GONE);
        View touch = findViewById(R.id.play_touch);
        if (touch != null) {
            touch.setVisibility(View.GONE);
            touch.setClickable(false);
            touch.setOnTouchListener(null);
        }
        View hud = findViewById(R.id.play_hud);
        if (hud != null) {
            hud.setVisibility(View.GONE);
            hud.setClickable(false);
        }
        // Focus goes to the WebView so key events reach the page through dispatchKeyEvent.
        if (web != null) web.requestFocus();
    }

    /** 画面到了：清遮罩 + 切换电视光标模式 */
    private void revealDesktop() {
        // Calling clearBlockingOverlays again has no further effect, so revealDesktop can also be
        // used alone.
        clearBlockingOverlays();
        // cursorCleaned limits the cursor switch to once per load. The arrow is shown when no
        // login is wanted or no launch is running; during a launch the HUD path hides it.
        if (!cursorCleaned && web != null) {
            cursorCleaned = true;
            // 不发起上号或尚未上号时显示本地箭头
            applyTvCursor(!wantLogin || !launched);
        }
    }

    /** 远端隐藏光标；按需显示本地箭头 */
    private boolean showLocalArrow = true;
    /**
     * Shows or hides the local arrow and tells the page to hide the remote cursor. showLocalArrow
     * is set first because placeLocalCursor, called through ensureLocalCursorCentered, reads it to
     * decide visibility.
     */
    private void applyTvCursor(boolean withRedArrow) {
        if (web == null) return;
        showLocalArrow = withRedArrow;
        ensureLocalCursorCentered();
        if (localCursor != null) {
            if (withRedArrow) {
                localCursor.setVisibility(View.VISIBLE);
                // 必须最前：否则远程视频/桌面会盖在箭头上
                localCursor.bringToFront();
                View dock = findViewById(R.id.play_dock);
                if (dock != null) dock.bringToFront();
            } else {
                localCursor.setVisibility(View.GONE);
            }
        }
        // Any pending hide loop is removed before a new one is posted, so two chains never run at
        // once.
        ui.removeCallbacks(hideCursorKeep);
        // 隐藏远端光标并启动桌面光标守卫
        String js = "(function(){try{"
            + "window.__ybjUseCursorOverlay=false;"
            + "window.__ybjPtrMode='mouse';"
            + "window.__ybjGameMode=true;"
            + "window.__ybjTvStreamHover=0;"
            + "document.body.classList.add('ybj-android-native-cursor','ybj-cursor-stream-only');"
            + "document.body.classList.remove('ybj-cursor-overlay-on','ybj-cursor-dot-on');"
            + "try{if(typeof setViewerCursorBodyClasses==='function')setViewerCursorBodyClasses(false,false);}catch(e2){}"
            + "var n=document.getElementById('ybj-cursor');"
            + "if(n){n.style.setProperty('display','none','important');n.style.opacity='0';n.style.visibility='hidden';}"
            + "try{if(typeof window.__ybjSetMode==='function')window.__ybjSetMode('mouse');}catch(e3){}"
            + "var send=window.__ybjNativeInput||window.sendInput;"
            + "if(send){try{send({t:'control',a:'hide_cursor',reason:'tv-cursor'});}catch(e4){}"
            + "try{send({t:'control',a:'force_hide_cursor',reason:'tv-cursor'});}catch(e4b){}}"
            + "try{if(typeof startDesktopCursorGuard==='function')startDesktopCursorGuard();}catch(e5){}"
            + "}catch(e){}})();";
        // The script switches the page to mouse pointer mode and game mode, hides the page's
        // cursor element, sends both hide_cursor and force_hide_cursor through the native or page
        // send function, and starts the page's desktop cursor guard if it exists.
        web.evaluateJavascript(js, null);
        // 之后定时补发隐藏
        ui.postDelayed(hideCursorKeep, 800);
    }

    /** 有画面时定时补发隐藏远端光标 */
    private void keepHideCursor() {
        // Resends the hide messages because the remote cursor can come back. The loop stops when
        // the activity finishes or no picture is present, and it repeats every 3.5 s while the
        // local arrow is shown and every 1.8 s otherwise.
        if (isFinishing() || web == null || !picture) return;
        web.evaluateJavascript(
            "(function(){try{var send=window.__ybjNativeInput||window.sendInput;"
            + "if(send){try{send({t:'control',a:'hide_cursor',reason:'tv-keep'});}catch(e1){}"
            + "try{send({t:'control',a:'force_hide_cursor',reason:'tv-keep'});}catch(e2){}}"
            + "var n=document.getElementById('ybj-cursor');"
            + "if(n){n.style.setProperty('display','none','important');}"
            + "try{if(typeof startDesktopCursorGuard==='function')startDesktopCursorGuard();}catch(e3){}"
            + "}catch(e){}})();",
            null);
        ui.postDelayed(hideCursorKeep, showLocalArrow ? 3500 : 1800);
    }

    /**
     * Places the arrow at the view center the first time. Width and height of 0 (before layout)
     * count as 1, giving 0.5 px rather than a negative position.
     */
    private void ensureLocalCursorCentered() {
        if (web == null) return;
        if (cursorViewX < 0 || cursorViewY < 0) {
            cursorViewX = Math.max(web.getWidth(), 1) * 0.5f;
            cursorViewY = Math.max(web.getHeight(), 1) * 0.5f;
        }
        if (showLocalArrow) placeLocalCursor(web, cursorViewX, cursorViewY);
    }

    /**
     * Clamps the arrow to the letterboxed video area. For example, a 1920x1200 view with a
     * 1920x1080 remote gives scale min(1, 1.111)=1, content 1920x1080 and cy=60, so y stays within
     * 60..1138, and within the view height minus the arrow height. If the arrow should be hidden,
     * it is set to GONE.
     */
    private void placeLocalCursor(View v, float x, float y) {
        if (localCursor == null || v == null) return;
        float maxX = Math.max(0, v.getWidth() - Math.max(localCursor.getWidth(), 1));
        float maxY = Math.max(0, v.getHeight() - Math.max(localCursor.getHeight(), 1));
        // 只允许在远程视频画面内移动，别跑到黑边
        float vw = Math.max(v.getWidth(), 1), vh = Math.max(v.getHeight(), 1);
        float rw = remoteVideoW > 16 ? remoteVideoW : 1920f;
        float rh = remoteVideoH > 16 ? remoteVideoH : 1080f;
        float scale = Math.min(vw / rw, vh / rh);
        float cw = rw * scale, ch = rh * scale;
        float cx = (vw - cw) / 2f, cy = (vh - ch) / 2f;
        maxX = Math.min(maxX, cx + cw - 2);
        maxY = Math.min(maxY, cy + ch - 2);
        cursorViewX = Math.max(cx, Math.min(maxX, x));
        cursorViewY = Math.max(cy, Math.min(maxY, y));
        localCursor.setX(cursorViewX);
        localCursor.setY(cursorViewY);
        if (showLocalArrow) {
            if (localCursor.getVisibility() != View.VISIBLE) localCursor.setVisibility(View.VISIBLE);
            localCursor.bringToFront();
            View dock = findViewById(R.id.play_dock);
            if (dock != null) dock.bringToFront();
        } else {
            localCursor.setVisibility(View.GONE);
        }
    }

    /**
     * Converts the arrow's stored view position to normalized remote coordinates. Before any
     * placement it uses the view center; without a WebView it falls back to the last sent
     * position.
     */
    private float[] normFromLocalCursor() {
        if (web == null) return new float[] { lastFx, lastFy };
        float x = cursorViewX < 0 ? web.getWidth() * 0.5f : cursorViewX;
        float y = cursorViewY < 0 ? web.getHeight() * 0.5f : cursorViewY;
        return mapViewToNorm(web, x, y);
    }

    /**
     * Moves the arrow by a pixel delta, clamps it to the video area, and sends the clamped
     * position as a move, so the remote pointer follows the arrow and not the raw delta.
     */
    private void nudgeLocalCursor(float dx, float dy) {
        if (!picture || web == null) return;
        ensureLocalCursorCentered();
        placeLocalCursor(web, cursorViewX + dx, cursorViewY + dy);
        float[] n = normFromLocalCursor();
        lastFx = n[0]; lastFy = n[1];
        sendPhoneMouse("move", lastFx, lastFy, false);
    }

    /**
     * A press within 450 ms of the previous click sends dblclick and zeroes the timestamp. For
     * example, presses at 0 ms, 300 ms and 600 ms give a click, a dblclick and then a click.
     */
    private void clickAtLocalCursor() {
        float[] n = normFromLocalCursor();
        lastFx = n[0]; lastFy = n[1];
        long now = System.currentTimeMillis();
        if (now - lastLeftClickAt < 450) {
            lastLeftClickAt = 0;
            sendPhoneMouse("dblclick", lastFx, lastFy, true);
        } else {
            lastLeftClickAt = now;
            sendPhoneMouse("click", lastFx, lastFy, true);
        }
    }

    /** 挂机恢复后唤醒视频解码并要关键帧 */
    private void softNudgeAfterHardResume() {
        // Clears any filter or opacity left on the video, restarts muted playback and asks the
        // host for a keyframe. It is skipped while the session is parked in the background.
        if (isFinishing() || web == null || softParkVisible) return;
        String js = "(function(){try{"
            + "var v=document.getElementById('v');"
            + "if(v){v.style.filter='none';v.style.opacity='1';v.muted=true;var p=v.play();if(p&&p.catch)p.catch(function(){});}"
            + "if(window.__ybjEnsureVideoPlay)window.__ybjEnsureVideoPlay('resume');"
            + "if(window.__ybjRequestHostKeyframe)window.__ybjRequestHostKeyframe('tv-resume');"
            + "}catch(e){}})();";
        web.evaluateJavascript(js, null);
    }

    /**
     * The HUD text advances by elapsed time only (12 s and 40 s) and only while the HUD is still
     * visible; at 75 s the HUD is hidden. A tap hides it sooner and stops the text updates.
     */
    private void showLaunchHud() {
        View hud = findViewById(R.id.play_hud);
        TextView t = findViewById(R.id.play_hud_title);
        TextView st = findViewById(R.id.play_hud_step);
        t.setText((trial ? "试玩券开玩" : "开始游戏") + " · 正在拉起 " + (gameName != null ? gameName : "游戏"));
        st.setText("正在唤醒云电脑");
        hud.setVisibility(View.VISIBLE);
        // The arrow is hidden during the launch; a failed or skipped launch shows it again from
        // dispatchLaunch.
        applyTvCursor(false); // 拉起期间隐藏本地箭头
        // 按时间推进提示文字
        ui.postDelayed(() -> { if (!isFinishing() && hud.getVisibility()==View.VISIBLE) st.setText("Steam 正在登录"); }, 12000);
        ui.postDelayed(() -> { if (!isFinishing() && hud.getVisibility()==View.VISIBLE) st.setText("正在启动游戏"); }, 40000);
        ui.postDelayed(() -> { if (!isFinishing()) hud.setVisibility(View.GONE); }, 75000);
    }

    /**
     * Forces playback again and asks for a fresh keyframe for a video that is stuck, then shows
     * 90% with no retry button.
     */
    private void nudgeVideo() {
        if (web == null) return;
        // 只唤醒解码并要关键帧
        String js = "(function(){try{"
            + "var v=document.getElementById('v');"
            + "if(window.__ybjEnsureVideoPlay)window.__ybjEnsureVideoPlay('tap');"
            + "if(window.__ybjRequestHostKeyframe)window.__ybjRequestHostKeyframe('tv-tap');"
            + "if(v){v.muted=true;var p=v.play();if(p&&p.catch)p.catch(function(){});}"
            + "}catch(e){}})();";
        web.evaluateJavascript(js, null);
        setStage("正在显示画面", "已向云节点再要一帧", 90, false);
    }

    /** 有画面后发起上号：试玩券或独享订单 */
    private void dispatchLaunch() {
        // Runs only when a login is wanted, none is in progress and the activity is alive.
        // launched is set before the thread starts, so repeated status polls cannot start a second
        // launch.
        if (!wantLogin || launched || isFinishing()) return;
        launched = true;
        showLaunchHud();
        // The network call runs off the main thread. Every UI effect goes back through
        // runOnUiThread, since the activity's views cannot be touched from this thread.
        new Thread(() -> {
            try {
                if (trial) {
                    CloudApi.startTrial(token, gameId, gameName, sid);
                } else {
                    // A non-trial launch without an order clears launched and shows the arrow
                    // again, without a server call and without a toast.
                    if (orderId == null || orderId.isEmpty()) {
                        launched = false;
                        runOnUiThread(() -> applyTvCursor(true));
                        return;
                    }
                    CloudApi.startExclusive(token, orderId, gameId, gameName, sid);
                }
                runOnUiThread(() -> Toast.makeText(this,
                        trial ? "试玩上号已下发" : "独享上号已下发",
                        Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                launched = false;
                runOnUiThread(() -> {
                    applyTvCursor(true);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** 读取 assets 文件 */
    private byte[] readAsset(String name) throws Exception {
        // Reads the whole asset in 8 KB chunks into memory. try-with-resources closes both streams
        // even when reading throws.
        try (InputStream in = getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (picture && (ev.getSource() & InputDevice.SOURCE_JOYSTICK) != 0) {
            applyJoystick(ev);
            return true;
        }
        // 鼠标右键 = 远程右键
        if (picture && !drawerOpen && isRightButton(ev) && web != null) {
            float[] n = mapViewToNorm(web, ev.getX(), ev.getY());
            sendPhoneMouse("rightclick", n[0], n[1], true);
            mouseDown = false;
            return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    /** 鼠标右键在 Activity 层先截住，转成远程右键 */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Intercepting at the activity level stops a right-button press from reaching onWebMouse
        // as a left press. While the drawer is open the press passes through to the page.
        if (picture && !drawerOpen && isRightButton(ev) && web != null) {
            float[] n = mapViewToNorm(web, ev.getX(), ev.getY());
            sendPhoneMouse("rightclick", n[0], n[1], true);
            mouseDown = false;
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A right button shows up in two ways: as BUTTON_PRESS with the secondary action button, or as
     * a plain DOWN whose button state includes the secondary bit.
     */
    private boolean isRightButton(MotionEvent ev) {
        int am = ev.getActionMasked();
        if (am == MotionEvent.ACTION_BUTTON_PRESS
                && ev.getActionButton() == MotionEvent.BUTTON_SECONDARY) return true;
        return am == MotionEvent.ACTION_DOWN
                && (ev.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0;
    }

    /** 右侧菜单区域（操作面板打开时更宽）不转发鼠标 */
    private boolean onMenuSide(View v, float x) {
        // The strip at the right edge belongs to the menu and is never forwarded: 56 dp wide, or
        // 168 dp while the ops panel is open. At density 2 that is 112 px or 336 px.
        View ops = findViewById(R.id.play_ops);
        float edge = (ops != null && ops.getVisibility() == View.VISIBLE ? 168f : 56f)
                * getResources().getDisplayMetrics().density;
        return x > v.getWidth() - edge;
    }

    /**
     * Keeps only the latest position and schedules at most one flush 16 ms later, so rapid hover
     * events collapse into one move. Nothing is queued while a button is held, because onWebMouse
     * sends its own moves then.
     */
    private void queuePointerMove(float nx, float ny) {
        queuedNx = nx;
        queuedNy = ny;
        if (!moveQueued && !mouseDown) {
            moveQueued = true;
            ui.postDelayed(flushPointerMove, 16);
        }
    }
    /**
     * The flush checks picture and mouseDown again, since either can change during the 16 ms wait.
     */
    private final Runnable flushPointerMove = () -> {
        moveQueued = false;
        if (picture && !mouseDown && web != null) sendPhoneMouse("move", queuedNx, queuedNy, false);
    };
    /**
     * Called before a press and before active mouse actions, so an older hover move never arrives
     * after a click.
     */
    private void cancelQueuedMove() { moveQueued = false; ui.removeCallbacks(flushPointerMove); }
    /**
     * Maps a view pixel to 0..1 inside the letterboxed video. For example, a 1280x800 view with a
     * 1920x1080 remote gives scale min(0.667, 0.741)=0.667, content 1280x720 and top bar 40. Then
     * (640,400) maps to (0.5,0.5), and y=20 lies in the bar and clamps to 0.
     */
    private float[] mapViewToNorm(View v, float px, float py) {
        float vw = Math.max(v.getWidth(), 1), vh = Math.max(v.getHeight(), 1);
        float rw = remoteVideoW > 16 ? remoteVideoW : 1920f;
        float rh = remoteVideoH > 16 ? remoteVideoH : 1080f;
        float scale = Math.min(vw / rw, vh / rh);
        float w = rw * scale, h = rh * scale;
        float x = px - (vw - w) * 0.5f, y = py - (vh - h) * 0.5f;
        return new float[] {
            Math.max(0, Math.min(1, x / Math.max(1, w))),
            Math.max(0, Math.min(1, y / Math.max(1, h)))
        };
    }

    /** 画面上的触摸/鼠标：轻点 = 单击/双击，拖动超过阈值 = 按下拖拽 */
    private boolean onWebMouse(View v, MotionEvent e) {
        // Returning false before the first frame or on the menu strip lets the WebView handle the
        // event itself.
        if (!picture || web == null) return false;
        if (onMenuSide(v, e.getX())) return false;
        int am = e.getActionMasked();
        float[] n = mapViewToNorm(v, e.getX(), e.getY());
        float nx = n[0], ny = n[1];
        // The arrow follows every event, and the last position is updated even for events that
        // send nothing.
        placeLocalCursor(v, e.getX(), e.getY());
        lastFx = nx;
        lastFy = ny;
        // A right-button press sends a right-click right away and cancels any press state, so the
        // matching release is ignored below.
        if (pointerButton(e) == 2 && (am == MotionEvent.ACTION_DOWN || am == MotionEvent.ACTION_BUTTON_PRESS)) {
            sendPhoneMouse("rightclick", nx, ny, true);
            mouseDown = false;
            return true;
        }
        // A press only moves the remote pointer. Whether it is a click or a drag is decided later
        // by the movement or the release.
        if (am == MotionEvent.ACTION_DOWN) {
            cancelQueuedMove();
            mouseDown = true;
            mouseDrag = false;
            downFx = nx;
            downFy = ny;
            downPx = e.getX();
            downPy = e.getY();
            sendPhoneMouse("move", nx, ny, false);
            return true;
        }
        // Moves are sent at most once per 16 ms. Once the pointer leaves a 10 dp radius of the
        // press point, mousedown is sent at the original press position, so the remote drag starts
        // where the finger did.
        if (am == MotionEvent.ACTION_MOVE) {
            long now = System.currentTimeMillis();
            if (now - lastMoveAt >= 16) {
                lastMoveAt = now;
                sendPhoneMouse("move", nx, ny, false);
            }
            float slop = getResources().getDisplayMetrics().density * 10f;
            if (mouseDown && !mouseDrag && Math.hypot(e.getX() - downPx, e.getY() - downPy) > slop) {
                mouseDrag = true;
                sendPhoneMouse("mousedown", downFx, downFy, true);
            }
            return true;
        }
        // Other actions are not handled, and a release without a press (for example after a
        // right-click) is ignored.
        if (am != MotionEvent.ACTION_UP && am != MotionEvent.ACTION_CANCEL) return false;
        if (!mouseDown) return false;
        mouseDown = false;
        cancelQueuedMove();
        // A drag ends with mouseup at the release point. A cancel without a drag sends nothing. A
        // tap is a double-click only if the release is within 28 dp of its own press point and
        // within 450 ms of the last click.
        if (mouseDrag) {
            sendPhoneMouse("mouseup", nx, ny, false);
        } else if (am == MotionEvent.ACTION_UP) {
            long now = System.currentTimeMillis();
            boolean near = Math.hypot(e.getX() - downPx, e.getY() - downPy)
                    < getResources().getDisplayMetrics().density * 28f;
            sendPhoneMouse("move", nx, ny, false);
            if (near && now - lastLeftClickAt < 450) {
                lastLeftClickAt = 0;
                sendPhoneMouse("dblclick", nx, ny, true);
            } else {
                lastLeftClickAt = now;
                sendPhoneMouse("click", nx, ny, true);
            }
        }
        return true;
    }

    /** 0 左键，1 中键，2 右键 */
    private int pointerButton(MotionEvent e) {
        int am = e.getActionMasked();
        if (am == MotionEvent.ACTION_BUTTON_PRESS || am == MotionEvent.ACTION_BUTTON_RELEASE) {
            int ab = e.getActionButton();
            if (ab == MotionEvent.BUTTON_SECONDARY) return 2;
            if (ab == MotionEvent.BUTTON_TERTIARY) return 1;
            return 0;
        }
        int bs = e.getButtonState();
        if ((bs & MotionEvent.BUTTON_SECONDARY) != 0) return 2;
        if ((bs & MotionEvent.BUTTON_TERTIARY) != 0) return 1;
        return 0;
    }

    /**
     * Each duration button closes the dialog before parking. The window background is cleared
     * after show, when the window exists.
     */
    private void askPark() {
        View v = getLayoutInflater().inflate(R.layout.dialog_park, null);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.park_30).setOnClickListener(x -> { dlg.dismiss(); parkFor(30); });
        v.findViewById(R.id.park_60).setOnClickListener(x -> { dlg.dismiss(); parkFor(60); });
        v.findViewById(R.id.park_120).setOnClickListener(x -> { dlg.dismiss(); parkFor(120); });
        v.findViewById(R.id.park_240).setOnClickListener(x -> { dlg.dismiss(); parkFor(240); });
        v.findViewById(R.id.park_cancel).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /** 挂机：已连上时保留连接回首页，否则直接退出 */
    private void parkFor(int minutes) {
        // A zero or negative duration becomes 60 minutes. The cover is copied to a non-null string
        // before the thread starts.
        int mins = minutes <= 0 ? 60 : minutes;
        String cover = coverUrl == null ? "" : coverUrl;
        // The server park call and the saved park record both come before any UI change. If the
        // call throws, nothing is saved and only a toast appears, using a fallback text when the
        // exception has no message.
        new Thread(() -> {
            try {
                CloudApi.parkSession(token, sid, mins);
                TvPrefs.savePark(this, sid, gameName, gameId, trial, orderId, mins, cover);
                ui.post(() -> {
                    // With a live connection, the activity stays alive behind the home screen with
                    // the soft-park overlay showing, so resuming reuses the WebView. Without one,
                    // the activity finishes and a later entry resumes from the saved record.
                    if (web != null && (picture || connected)) {
                        softParkVisible = true;
                        TvSoftPark.markParked(this, sid);
                        View sp = findViewById(R.id.play_soft_park);
                        if (sp != null) { sp.setVisibility(View.VISIBLE); sp.bringToFront(); }
                        Toast.makeText(this, "已挂机 · 连接保留，恢复可秒开", Toast.LENGTH_LONG).show();
                        leaveToHomeKeepAlive();
                    } else {
                        Toast.makeText(this, "已挂机。回到首页可点「恢复进入」", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this, e.getMessage() == null ? "挂机失败" : e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * REORDER_TO_FRONT brings an existing home activity forward rather than stacking a new one, so
     * this activity stays alive below it. Failures are ignored.
     */
    private void leaveToHomeKeepAlive() {
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Undoes the soft park: hides the overlay, shows and focuses the WebView, and nudges the
     * decoder. The server unpark runs on its own thread only when both sid and token are
     * non-empty, and its errors are ignored.
     */
    public void onSoftParkResumeFromHolder() {
        softParkVisible = false;
        TvSoftPark.clear();
        View sp = findViewById(R.id.play_soft_park);
        if (sp != null) sp.setVisibility(View.GONE);
        if (web != null) {
            web.setVisibility(View.VISIBLE);
            web.requestFocus();
            softNudgeAfterHardResume();
        }
        String s = sid;
        String t = token;
        if (s != null && !s.isEmpty() && t != null && !t.isEmpty()) {
            new Thread(() -> {
                try { CloudApi.unparkSession(t, s); } catch (Exception ignored) {}
            }, "tv-soft-unpark").start();
        }
        Toast.makeText(this, "已恢复云电脑", Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops the parked state and closes the activity. onDestroy then releases the WebView and the
     * phone pad.
     */
    public void finishSoftParkDiscarded() {
        softParkVisible = false;
        TvSoftPark.clear();
        View sp = findViewById(R.id.play_soft_park);
        if (sp != null) sp.setVisibility(View.GONE);
        finish();
    }

    /**
     * Toggles the ops panel. Opening it moves focus to the pad button, so the remote can move
     * through the panel at once.
     */
    private void toggleOps() {
        View ops = findViewById(R.id.play_ops);
        if (ops == null) return;
        boolean show = ops.getVisibility() != View.VISIBLE;
        ops.setVisibility(show ? View.VISIBLE : View.GONE);
        View dock = findViewById(R.id.play_dock);
        if (dock != null) dock.bringToFront();
        if (show) findViewById(R.id.play_pad).requestFocus();
    }

    /**
     * Turning pad mode off sends an all-zero gamepad state, so no button or stick stays held on
     * the remote side.
     */
    private void togglePad() {
        padOn = !padOn;
        Button b = findViewById(R.id.play_pad);
        if (b != null) b.setText(padOn ? "遥控已开" : "遥控当手柄");
        Toast.makeText(this,
                padOn ? "遥控器=手柄（方向键发按键）" : "遥控器=鼠标（方向键移光标，确认点击）",
                Toast.LENGTH_SHORT).show();
        if (!padOn) sendPad(0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The session end is attempted and its error ignored. The park record is cleared and the
     * activity finishes either way.
     */
    private void endCloud() {
        TvSoftPark.clear();
        softParkVisible = false;
        new Thread(() -> {
            try { CloudApi.endSession(token, sid); } catch (Exception ignored) {}
            TvPrefs.clearPark(this);
            ui.post(this::finish);
        }).start();
    }

    /**
     * The numbers are put straight into the JS object literal. Buttons is a bit mask, sticks range
     * over ±32767, and triggers over 0..255.
     */
    private void sendPad(int bits, int lx, int ly, int rx, int ry, int lt, int rt) {
        if (web == null) return;
        web.evaluateJavascript("(function(){try{var send=window.__ybjNativeInput||window.sendInput;if(!send)return false;send({t:'pad_raw',buttons:"
                + bits + ",leftTrigger:" + lt + ",rightTrigger:" + rt + ",thumbLX:" + lx + ",thumbLY:" + ly + ",thumbRX:"
                + rx + ",thumbRY:" + ry + "});return true;}catch(e){return false;}})();", null);
    }

    // ===== 手机手柄 =====
    private void showPhonePad() {
        // The token is read again from preferences here, since the phone pad needs a logged-in
        // token.
        String vt = TvPrefs.token(this);
        if (vt == null || vt.isEmpty()) { Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show(); return; }
        try {
            // The pad server is created once and reused. ensureRunning runs on each open, so a
            // stopped server starts again. If it fails to start, a toast is shown and no dialog
            // opens.
            if (phonePad == null) {
                phonePad = new PhonePadServer(this, ui, new PhonePadServer.Sink() {
                    @Override public void onPad(int bits, int lx, int ly, int rx, int ry, int lt, int rt) { sendPad(bits, lx, ly, rx, ry, lt, rt); }
                    @Override public void onKey(String a, String k, int c, boolean ctrl, boolean shift, boolean alt, boolean meta) {
                        if ("tap".equals(a)) tapKey(k, c, ctrl, shift, alt, meta);
                        else sendKey(a, k, c, ctrl, shift, alt, meta);
                    }
                    @Override public void onText(String t) { sendText(t); }
                    // Turns the phone's normalized point back into view pixels inside the
                    // letterboxed video, which is the reverse of mapViewToNorm, so the local arrow
                    // matches what the phone sent.
                    @Override public void onMouse(String a, float nx, float ny, int b) {
                        if (web != null && picture) {
                            float vw = Math.max(web.getWidth(), 1), vh = Math.max(web.getHeight(), 1);
                            float rw = remoteVideoW > 16 ? remoteVideoW : 1920f;
                            float rh = remoteVideoH > 16 ? remoteVideoH : 1080f;
                            float scale = Math.min(vw / rw, vh / rh);
                            float cw = rw * scale, ch = rh * scale;
                            float cx = (vw - cw) / 2f, cy = (vh - ch) / 2f;
                            placeLocalCursor(web, cx + cw * nx, cy + ch * ny);
                        }
                        // Click-type actions are flagged as clicks, so sendPhoneMouse sends a move
                        // to the same point first.
                        sendPhoneMouse(a, nx, ny, "click".equals(a) || "rightclick".equals(a) || "dblclick".equals(a), b);
                    }
                    @Override public void onWheel(float nx, float ny, int dy) { sendWheel(nx, ny, dy); }
                }, vt);
            }
            phonePad.ensureRunning();
        } catch (Exception e) {
            Toast.makeText(this, "手机手柄没打开", Toast.LENGTH_SHORT).show();
            return;
        }
        View v = getLayoutInflater().inflate(R.layout.dialog_phone_pad, null);
        // 有会话时二维码用云端手柄页，否则用本机局域网地址
        String padUrl = (sid != null && !sid.isEmpty())
                ? ("https://www.cloudplay.example/api/auth/padlive?sid=" + enc(sid) + "#tok=" + enc(vt)) : "";
        String localUrl = phonePad.url();
        boolean virtualLanIp = PhonePadServer.virtualLan(localUrl.replace("http://", "").split(":")[0]);
        // The cloud pad page is preferred whenever there is a session, and the LAN address is only
        // the fallback.
        String url = !padUrl.isEmpty() ? padUrl : localUrl;
        TextView tv = v.findViewById(R.id.phone_url);
        TextView hint = v.findViewById(R.id.phone_hint);
        tv.setVisibility(View.GONE);
        tv.setText("");
        // There are four hints: cloud URL with a usable LAN, cloud URL with a virtual LAN, LAN
        // only but virtual, and LAN only.
        if (!padUrl.isEmpty() && !virtualLanIp) {
            hint.setText("手机横过来扫码：手柄 / 键鼠 / 射击 / 鼠标 / 键盘 / 战备。也可同 Wi-Fi 打开局域网页。");
        } else if (!padUrl.isEmpty()) {
            hint.setText("手机横过来扫码：手柄 / 键鼠 / 射击 / 鼠标 / 键盘 / 战备（微信可用）。");
        } else if (virtualLanIp) {
            hint.setText("当前局域网地址手机扫不到。请进云电脑后再扫，或真机与电视同一 Wi-Fi。");
        } else {
            hint.setText("手机横过来扫码：手柄 / 键鼠 / 射击 / 鼠标 / 键盘 / 战备。");
        }
        try {
            // The QR code is drawn pixel by pixel into a 512x512 bitmap. If encoding fails, the
            // image stays empty and the dialog still opens.
            BitMatrix m = new QRCodeWriter()
                    .encode(url, BarcodeFormat.QR_CODE, 512, 512);
            Bitmap bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
            for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++)
                bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            ((ImageView) v.findViewById(R.id.phone_qr)).setImageBitmap(bmp);
        } catch (Exception ignored) {}
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.phone_close).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Null becomes an empty string. If encoding throws, the raw value is returned.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return s == null ? "" : s; }
    }

    /**
     * Send passes the text on and clears the box while the dialog stays open, so several lines can
     * be typed. The Enter button taps key code 13 with no modifiers.
     */
    private void showType() {
        View v = getLayoutInflater().inflate(R.layout.dialog_text, null);
        EditText box = v.findViewById(R.id.type_box);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.type_send).setOnClickListener(x -> {
            String t = box.getText().toString();
            sendText(t);
            box.setText("");
        });
        v.findViewById(R.id.type_enter).setOnClickListener(x -> { tapKey("Enter", 13, false, false, false, false); });
        v.findViewById(R.id.type_close).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        box.requestFocus();
    }

    /**
     * The keyboard dialog is built in code inside a ScrollView, so every row stays reachable on a
     * short TV screen.
     */
    private void showKeys() {
        ScrollView sc = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Math.round(16 * getResources().getDisplayMetrics().density);
        col.setPadding(p, p, p, p);
        col.setBackgroundResource(R.drawable.card_bg);
        sc.addView(col);
        TextView tip = new TextView(this);
        tip.setText("键盘。先点 Ctrl / Shift / Alt / Win 锁住，再点字母，就是组合键。");
        tip.setTextColor(0xFFFFFFFF); tip.setTextSize(15);
        col.addView(tip);
        // 修饰行
        LinearLayout mods = new LinearLayout(this); mods.setOrientation(LinearLayout.HORIZONTAL);
        col.addView(mods);
        // Each modifier has its own key name, key code (17, 16, 18, 91) and slot index. The slot
        // index picks which flag modButton sets.
        mods.addView(modButton("Ctrl", "Control", 17, 0));
        mods.addView(modButton("Shift", "Shift", 16, 1));
        mods.addView(modButton("Alt", "Alt", 18, 2));
        mods.addView(modButton("Win", "Meta", 91, 3));
        // 常用键：显示名、key、keyCode
        String[][] common = {
            {"Esc","Escape","27"},{"Tab","Tab","9"},{"回车","Enter","13"},{"空格"," ","32"},{"退格","Backspace","8"},
            {"上","ArrowUp","38"},{"下","ArrowDown","40"},{"左","ArrowLeft","37"},{"右","ArrowRight","39"},
            {"复制","c","67"},{"粘贴","v","86"},{"全选","a","65"},{"F1","F1","112"},{"F2","F2","113"},{"F5","F5","116"},
            {"Alt+Tab","Tab","9"},{"Alt+Enter","Enter","13"}
        };
        LinearLayout row = null;
        for (int i = 0; i < common.length; i++) {
            // A new row starts every five keys, so the 17 common keys fill three full rows and a
            // fourth with two keys.
            if (i % 5 == 0) { row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); col.addView(row); }
            String[] k = common[i];
            Button b = keyButton(k[0]);
            final String key = k[1]; final int code = Integer.parseInt(k[2]);
            final boolean altTab = "Alt+Tab".equals(k[0]); final boolean altDrop = "Alt+Enter".equals(k[0]);
            // Copy, paste and select-all always add Ctrl, and the Alt+ buttons always add Alt. The
            // locked modifier flags are read when the key is clicked, not when the dialog is
            // built.
            final boolean ctrlKey = "复制".equals(k[0]) || "粘贴".equals(k[0]) || "全选".equals(k[0]);
            b.setOnClickListener(x -> tapKey(key, code, ctrlKey || modCtrl, modShift, altTab || altDrop || modAlt, modWin));
            row.addView(b);
        }
        // 字母与数字
        String letters = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < letters.length(); i++) {
            if (i % 8 == 0) { row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); col.addView(row); }
            char c = letters.charAt(i);
            // Letters map to their uppercase code and digits keep their own code; for example 'a'
            // (97) becomes 65 and '0' stays 48.
            int code = c >= 'a' ? c - 32 : c;
            Button b = keyButton(String.valueOf(c).toUpperCase());
            b.setOnClickListener(x -> tapKey(String.valueOf(c), code, modCtrl, modShift, modAlt, modWin));
            row.addView(b);
        }
        Button close = keyButton("关闭");
        // 关闭按钮撑满整行
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(48 * getResources().getDisplayMetrics().density));
        close.setLayoutParams(clp);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(sc).create();
        close.setOnClickListener(x -> dlg.dismiss());
        col.addView(close);
        // 关闭时松开锁住的修饰键
        dlg.setOnDismissListener(d -> releaseMods());
        dlg.show();
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Locked modifier state, read by every key in the keyboard dialog and cleared by releaseMods.
     */
    private boolean modCtrl, modShift, modAlt, modWin;
    /**
     * Each click flips the lock and sends a keydown on lock or a keyup on unlock, so the remote
     * holds the modifier while it is locked.
     */
    private Button modButton(String label, String key, int code, int which) {
        Button b = keyButton(label);
        b.setOnClickListener(x -> {
            boolean sel = !b.isSelected();
            b.setSelected(sel);
            // 按钮文字标出锁定状态
            b.setText(sel ? label + "锁定" : label);
            if (which == 0) modCtrl = sel; else if (which == 1) modShift = sel;
            else if (which == 2) modAlt = sel; else modWin = sel;
            // 锁定时远端按住修饰键，解锁时松开
            sendKey(sel ? "keydown" : "keyup", key, code, false, false, false, false);
        });
        return b;
    }
    /**
     * Sends a keyup only for modifiers that are locked, then clears all four flags.
     */
    private void releaseMods() {
        if (modCtrl) sendKey("keyup", "Control", 17, false, false, false, false);
        if (modShift) sendKey("keyup", "Shift", 16, false, false, false, false);
        if (modAlt) sendKey("keyup", "Alt", 18, false, false, false, false);
        if (modWin) sendKey("keyup", "Meta", 91, false, false, false, false);
        modCtrl = modShift = modAlt = modWin = false;
    }
    /**
     * Equal-weight, 44 dp tall, focusable buttons fill each row evenly and can be reached with the
     * D-pad.
     */
    private Button keyButton(String label) {
        Button b = new Button(this);
        b.setAllCaps(false); b.setText(label); b.setTextColor(0xFFFFFFFF);
        b.setBackgroundResource(R.drawable.btn_ghost);
        b.setFocusable(true);
        int h = Math.round(44 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, h, 1f);
        int m = Math.round(4 * getResources().getDisplayMetrics().density);
        p.setMargins(m, m, m, m);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * Sends Win+D as a keydown and keyup of "d" with metaKey set. The script result is only
     * logged.
     */
    private void showDesktop() {
        if (web == null) return;
        // 发送 Win+D
        String js = "(function(){try{"
            + "var send=window.__ybjNativeInput||window.sendInput;"
            + "if(!send)return false;"
            + "function k(a,key,code,meta){send({t:'key',a:a,key:key,keyCode:code,metaKey:!!meta,ctrlKey:false,altKey:false,shiftKey:false});}"
            + "k('keydown','d',68,true);k('keyup','d',68,true);"
            + "return true;"
            + "}catch(e){return false;}})();";
        web.evaluateJavascript(js, r -> Log.i("YbjTv", "showDesktop -> " + r));
        Toast.makeText(this, "已发送显示桌面", Toast.LENGTH_SHORT).show();
    }

    private long lastRightAt;
    /**
     * The button number comes from the action name: anything containing "right" uses button 2,
     * everything else button 0.
     */
    private void sendPhoneMouse(String act, float nx, float ny, boolean click) {
        sendPhoneMouse(act, nx, ny, click, act != null && act.contains("right") ? 2 : 0);
    }

    // btn：0 左键，2 右键
    private void sendPhoneMouse(String act, float nx, float ny, boolean click, int btn) {
        // Coordinates are clamped to 0..1 and stored as the last pointer position before any early
        // return, so even a dropped right-click still moves lastFx/lastFy.
        if (web == null) return;
        nx = Math.max(0, Math.min(1, nx));
        ny = Math.max(0, Math.min(1, ny));
        lastFx = nx; lastFy = ny;
        // Right-clicks closer than 400 ms apart are dropped, so one physical press seen by several
        // of the right-click handlers here sends a single remote right-click.
        if ("rightclick".equals(act)) {
            long now = System.currentTimeMillis();
            if (now - lastRightAt < 400) return;
            lastRightAt = now;
        }
        // Active actions cancel a pending hover move, so a stale move cannot follow the click.
        boolean active = "click".equals(act) || "dblclick".equals(act) || "rightclick".equals(act)
                || "mousedown".equals(act) || "mouseup".equals(act);
        if (active) cancelQueuedMove();
        // Locale.US keeps a dot as the decimal mark in the JS literal. Click and active actions
        // first send a move to the same point, and right-clicks add the force-right flag.
        String js = "(function(){try{"
            + "var x=" + String.format(Locale.US, "%.4f", nx)
            + ",y=" + String.format(Locale.US, "%.4f", ny) + ";"
            + "window.__lastNormX=x;window.__lastNormY=y;"
            + "var send=window.__ybjNativeInput||window.sendInput;"
            + "if(!send)return false;"
            + ((click || active) ? "send({t:'mouse',a:'move',x:x,y:y,b:0});" : "")
            + "send({t:'mouse',a:'" + act + "',x:x,y:y" + (btn == 2 ? ",b:2,_ybjForceRight:1" : (",b:" + btn)) + "});"
            + "return true;"
            + "}catch(e){return false;}})();";
        web.evaluateJavascript(js, r -> Log.i("YbjTv", "ptr " + act + " -> " + r));
    }

    /**
     * Esc goes only through the page's sendInput and not the native send function. It does nothing
     * if the page has not defined it yet.
     */
    private void injectEsc(boolean down) {
        if (web == null) return;
        String js = "(function(){try{if(typeof sendInput==='function')sendInput({t:'key',a:'"
                + (down ? "keydown" : "keyup") + "',key:'Escape',keyCode:27,"
                + "ctrlKey:false,altKey:false,shiftKey:false,metaKey:false});"
                + "}catch(e){}})();";
        web.evaluateJavascript(js, null);
    }

    /** 按键分发：操作面板、实体手柄、遥控当鼠标/当手柄，返回键转远端 Esc */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        View ops = findViewById(R.id.play_ops);
        if (ops != null && ops.getVisibility() == View.VISIBLE) {
            if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN) {
                toggleOps();
                return true;
            }
            return super.dispatchKeyEvent(e);
        }
        // Controller keys are taken before the remote modes, so a gamepad's D-pad always sends
        // gamepad state, even with pad mode off.
        if (picture && controllerDevice(e)) {
            onControllerKey(e);
            return true;
        }
        // 遥控当鼠标：方向键移本地箭头，确认键点击
        if (picture && !padOn) {
            int kc = e.getKeyCode();
            int action = e.getAction();
            // Each press moves the arrow 28 dp. Key repeats are also DOWN events, so holding an
            // arrow keeps moving it.
            float step = getResources().getDisplayMetrics().density * 28f;
            if (kc == KeyEvent.KEYCODE_DPAD_UP || kc == KeyEvent.KEYCODE_DPAD_DOWN
                    || kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (action == KeyEvent.ACTION_DOWN) {
                    float dx = kc == KeyEvent.KEYCODE_DPAD_RIGHT ? step
                            : kc == KeyEvent.KEYCODE_DPAD_LEFT ? -step : 0;
                    float dy = kc == KeyEvent.KEYCODE_DPAD_DOWN ? step
                            : kc == KeyEvent.KEYCODE_DPAD_UP ? -step : 0;
                    nudgeLocalCursor(dx, dy);
                }
                return true;
            }
            if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER
                    || kc == KeyEvent.KEYCODE_BUTTON_A) {
                // Only the first DOWN clicks; repeats and the UP are consumed without sending
                // anything.
                if (action == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) clickAtLocalCursor();
                return true;
            }
        }
        // 遥控当手柄
        if (padOn && picture && e.getRepeatCount() == 0) {
            int kc = e.getKeyCode();
            boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
            int bits = 0; int lx=0,ly=0,lt=0,rt=0; boolean hit=false;
            switch (kc) {
                case KeyEvent.KEYCODE_DPAD_UP: bits = 0x0001; ly = 32767; rt = 255; hit=true; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: bits = 0x0002; ly = -32767; lt = 255; hit=true; break;
                case KeyEvent.KEYCODE_DPAD_LEFT: bits = 0x0004; lx = -32767; hit=true; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: bits = 0x0008; lx = 32767; hit=true; break;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A: bits = 0x1000; hit=true; break;
                case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BACK: bits = 0x2000; hit=true; break;
                default: break;
            }
            if (hit) {
                sendPad(down ? bits : 0, down ? lx : 0, down ? ly : 0, 0, 0, down ? lt : 0, down ? rt : 0);
                return true;
            }
        }
        int kc = e.getKeyCode();
        // Before any connection, keys keep their normal behavior, so Back can still leave the
        // screen.
        if (!picture && !connected) {
            return super.dispatchKeyEvent(e);
        }
        // 返回 / Esc 转成远端 Esc
        if (kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_ESCAPE) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) injectEsc(true);
            else if (e.getAction() == KeyEvent.ACTION_UP) injectEsc(false);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Before a connection, Back closes the screen. After that it only sends an Esc keydown, as the
     * matching keyup comes from dispatchKeyEvent.
     */
    @Override public void onBackPressed() {
        // 没连上时直接退出，否则转成远端 Esc
        if (!picture && !connected) { finish(); return; }
        injectEsc(true);
    }

    /**
     * The callbacks are removed before the WebView is destroyed, so no delayed script runs on a
     * destroyed view. web is set to null, which makes later send calls return early.
     */
    @Override protected void onDestroy() {
        TvSoftPark.clear();
        ui.removeCallbacksAndMessages(null);
        if (phonePad != null) phonePad.stop();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    // ===== 实体手柄 =====
    private int hwButtons, hwLx, hwLy, hwRx, hwRy, hwLt, hwRt;
    /**
     * hatWasDown tracks whether the hat was pressed on the last motion event. stickQueued marks a
     * pending throttled push, and lastStickAt holds the time of the last one.
     */
    private boolean hatWasDown, stickQueued;
    private long lastStickAt;

    /**
     * A device counts as a controller if its sources include the full joystick or gamepad bits.
     * Events without a device do not count.
     */
    private boolean controllerDevice(KeyEvent e) {
        InputDevice d = e.getDevice();
        if (d == null) return false;
        int src = d.getSources();
        // 手柄或摇杆设备
        return (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    /**
     * L2 and R2 are digital here: a press sets 255 and a release sets 0. Other buttons set or
     * clear their bit in the shared mask, and unknown keys and repeats are ignored.
     */
    private void onControllerKey(KeyEvent e) {
        if (e.getRepeatCount() > 0) return;
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        int kc = e.getKeyCode();
        if (kc == KeyEvent.KEYCODE_BUTTON_L2) { hwLt = down ? 255 : 0; pushPad(); return; }
        if (kc == KeyEvent.KEYCODE_BUTTON_R2) { hwRt = down ? 255 : 0; pushPad(); return; }
        int bit;
        switch (kc) {
            case KeyEvent.KEYCODE_BUTTON_A: bit = 0x1000; break;
            case KeyEvent.KEYCODE_BUTTON_B: bit = 0x2000; break;
            case KeyEvent.KEYCODE_BUTTON_X: bit = 0x4000; break;
            case KeyEvent.KEYCODE_BUTTON_Y: bit = 0x8000; break;
            case KeyEvent.KEYCODE_BUTTON_L1: bit = 0x0100; break;
            case KeyEvent.KEYCODE_BUTTON_R1: bit = 0x0200; break;
            case KeyEvent.KEYCODE_DPAD_UP: bit = 0x0001; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: bit = 0x0002; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: bit = 0x0004; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: bit = 0x0008; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: bit = 0x0040; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: bit = 0x0080; break;
            case KeyEvent.KEYCODE_BUTTON_START: bit = 0x0010; break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: bit = 0x0020; break;
            default: bit = 0; break;
        }
        if (bit == 0) return;
        if (down) hwButtons |= bit; else hwButtons &= ~bit;
        pushPad();
    }

    /** 摇杆/扳机/十字帽 → 手柄状态，约 30ms 限流发送 */
    private void applyJoystick(MotionEvent e) {
        // Stick values within ±0.15 of center become 0, so stick drift does not creep the remote
        // stick.
        float lx = dead(e.getAxisValue(MotionEvent.AXIS_X));
        float ly = dead(e.getAxisValue(MotionEvent.AXIS_Y));
        float z = e.getAxisValue(MotionEvent.AXIS_Z);
        float rxAxis = e.getAxisValue(MotionEvent.AXIS_RX);
        // Controllers report the right stick on different axes, so whichever of RX or Z (and RY or
        // RZ) moves more is used.
        float rx = Math.abs(rxAxis) > Math.abs(z) ? rxAxis : z;
        float rz = e.getAxisValue(MotionEvent.AXIS_RZ);
        float ryAxis = e.getAxisValue(MotionEvent.AXIS_RY);
        float ry = Math.abs(ryAxis) > Math.abs(rz) ? ryAxis : rz;
        rx = dead(rx);
        ry = dead(ry);
        hwLx = Math.round(lx * 32767f);
        // The Y axes are negated because Android reports down as positive, while the pad message
        // uses up as positive; for example ly=-1 gives 32767.
        hwLy = Math.round(-ly * 32767f);
        hwRx = Math.round(rx * 32767f);
        hwRy = Math.round(-ry * 32767f);
        // Each trigger takes the larger of its trigger axis and the brake or gas axis, clamped to
        // 0..1 and scaled to 0..255; for example 0.5 gives 128.
        hwLt = Math.round(clamp01(Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE))) * 255f);
        hwRt = Math.round(clamp01(Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS))) * 255f);
        float hatX = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The D-pad bits change only while the hat is pressed or on the first event after its
        // release. Otherwise motion events would clear D-pad bits set by key events.
        if (hatX != 0f || hatY != 0f || hatWasDown) {
            hatWasDown = hatX != 0f || hatY != 0f;
            hwButtons &= ~0xf;
            if (hatY < 0f) hwButtons |= 0x0001;
            if (hatY > 0f) hwButtons |= 0x0002;
            if (hatX < 0f) hwButtons |= 0x0004;
            if (hatX > 0f) hwButtons |= 0x0008;
        }
        // At most one push goes out per 30 ms. Events in between schedule a single delayed push,
        // which reads the newest state when it runs.
        long now = System.currentTimeMillis();
        if (now - lastStickAt >= 30) {
            lastStickAt = now;
            pushPad();
            return;
        }
        if (!stickQueued) {
            stickQueued = true;
            ui.postDelayed(() -> {
                stickQueued = false;
                lastStickAt = System.currentTimeMillis();
                pushPad();
            }, 30);
        }
    }

    /**
     * A toast appears on the first push of the activity's lifetime, to confirm that a hardware
     * controller is being forwarded.
     */
    private void pushPad() {
        if (!sawController) {
            sawController = true;
            Toast.makeText(this, "已接上真实手柄", Toast.LENGTH_SHORT).show();
        }
        sendPad(hwButtons, hwLx, hwLy, hwRx, hwRy, hwLt, hwRt);
    }

    /**
     * Applies the 0.15 dead zone that applyJoystick uses on the sticks.
     */
    private static float dead(float v) { return Math.abs(v) < 0.15f ? 0f : v; }

    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        return Math.min(1f, v);
    }

    // ===== 键盘 / 滚轮 / 文字 =====
    private void sendKey(String a, String key, int code, boolean ctrl, boolean shift, boolean alt, boolean meta) {
        // The key name is quoted as a JS string, and the modifier flags become literal true or
        // false.
        if (web == null) return;
        String js = "(function(){try{var send=window.__ybjNativeInput||window.sendInput;if(!send)return false;send({t:'key',a:'"
                + a + "',key:" + JSONObject.quote(key) + ",keyCode:" + code + ",ctrlKey:" + ctrl + ",shiftKey:" + shift
                + ",altKey:" + alt + ",metaKey:" + meta + "});return true;}catch(e){return false;}})();";
        web.evaluateJavascript(js, null);
    }

    /**
     * Sends a keydown then a keyup with the same modifiers, which is one complete key press on the
     * remote.
     */
    private void tapKey(String key, int code, boolean ctrl, boolean shift, boolean alt, boolean meta) {
        sendKey("keydown", key, code, ctrl, shift, alt, meta);
        sendKey("keyup", key, code, ctrl, shift, alt, meta);
    }

    /**
     * Coordinates are clamped to 0..1 and formatted with a dot decimal. Only vertical scroll is
     * sent, with dx always 0.
     */
    private void sendWheel(float nx, float ny, int dy) {
        if (web == null) return;
        String x = String.format(Locale.US, "%.4f", Math.max(0, Math.min(1, nx)));
        String y = String.format(Locale.US, "%.4f", Math.max(0, Math.min(1, ny)));
        web.evaluateJavascript("(function(){try{var send=window.__ybjNativeInput||window.sendInput;if(!send)return false;send({t:'wheel',x:"
                + x + ",y:" + y + ",dx:0,dy:" + dy + "});return true;}catch(e){return false;}})();", null);
    }

    /**
     * Null or empty text sends nothing. The text is quoted into a JS string literal.
     */
    private void sendText(String t) {
        if (web == null || t == null || t.isEmpty()) return;
        web.evaluateJavascript("(function(){try{var send=window.__ybjNativeInput||window.sendInput;if(!send)return false;send({t:'text',text:"
                + JSONObject.quote(t) + "});return true;}catch(e){return false;}})();", null);
    }

    /** 页面通过 YbjTv 调用的接口 */
    private final class Bridge {
        /**
         * Moves the status report onto the main thread, where onViewerStatus updates the views.
         */
        @JavascriptInterface public void onStatus(String json) { ui.post(() -> onViewerStatus(json)); }

        /**
         * Re-enables login and clears launched, so dispatchLaunch accepts the request even after
         * an earlier launch.
         */
        @JavascriptInterface public void retryLogin() {
            ui.post(() -> {
                wantLogin = true;
                launched = false;
                Toast.makeText(PlayActivity.this, "正在重新上号…", Toast.LENGTH_SHORT).show();
                dispatchLaunch();
            });
        }

        /**
         * A missing or bad value means 60 minutes. parkFor starts its own thread, so it can be
         * called directly from the bridge thread.
         */
        @JavascriptInterface public void park(String m) {
            int mins = 60;
            try { mins = Integer.parseInt(m == null ? "" : m.trim()); } catch (Exception ignored) {}
            parkFor(mins > 0 ? mins : 60);
        }

        @JavascriptInterface public void showDesktop() { ui.post(() -> PlayActivity.this.showDesktop()); }

        /**
         * The drawer flag is set right away on the bridge thread. The touch layer is hidden on the
         * main thread so it cannot block the drawer.
         */
        @JavascriptInterface public void drawer(String s) {
            drawerOpen = "1".equals(s);
            ui.post(() -> {
                View touch = findViewById(R.id.play_touch);
                if (touch != null) touch.setVisibility(View.GONE);
            });
        }

        /**
         * Same steps as endCloud, but started from the page's exit action, so the park record is
         * always cleared before the activity closes.
         */
        @JavascriptInterface public void endPlay() {
            new Thread(() -> {
                try { CloudApi.endSession(token, sid); } catch (Exception ignored) {}
                TvPrefs.clearPark(PlayActivity.this);
                ui.post(PlayActivity.this::finish);
            }).start();
        }

        /**
         * Hides the status and navigation bars with sticky immersive flags. The page requests
         * browser fullscreen before it calls this.
         */
        @JavascriptInterface public void toggleImmersive() {
            ui.post(() -> {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                Toast.makeText(PlayActivity.this, "已切到沉浸全屏", Toast.LENGTH_SHORT).show();
            });
        }
    }
}
