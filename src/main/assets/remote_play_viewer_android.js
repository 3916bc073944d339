/*
 * Android TV adapter for the remote-play viewer page. PlayActivity serves it at
 * /__ybj__/remote_play_viewer_android.js and calls the window functions below when they exist.
 * It rests on the viewer page's own sendInput() and its video element #v.
 */
(function () {
  if (window.__ybjAndroidAdapterReady) return;
  window.__ybjAndroidAdapterReady = 1;

  function video() { return document.getElementById('v'); }

  function live() {
    var state = '';
    try { state = (typeof pc !== 'undefined' && pc) ? String(pc.iceConnectionState) : ''; } catch (e) {}
    return state === 'connected' || state === 'completed' || state === 'checking';
  }

  /** Every input from the TV goes through the page's own sender. */
  window.__ybjNativeInput = function (msg) {
    if (typeof window.sendInput !== 'function') return false;
    window.sendInput(msg);
    return true;
  };

  /** 'mouse' or 'pad': how the page treats pointer input. */
  window.__ybjSetMode = function (mode) {
    window.__ybjPtrMode = mode === 'pad' ? 'pad' : 'mouse';
  };

  window.__ybjEnsureVideoPlay = function (reason) {
    var v = video();
    if (!v) return false;
    v.muted = true;
    v.playsInline = true;
    try { var p = v.play(); if (p && p.catch) p.catch(function () {}); } catch (e) {}
    return true;
  };

  window.__ybjRequestHostKeyframe = function (reason) {
    return window.__ybjNativeInput({ t: 'control', a: 'request_keyframe', reason: String(reason || 'tv') });
  };

  /** Asks the page for a new offer while no connection is up; the session id is already in #sid. */
  window.__ybjTryAutoConnect = function () {
    if (live()) return false;
    var ask = window.postNeedOffer || window.__ybjPostNeedOffer;
    if (typeof ask !== 'function') return false;
    ask(true, 'android-auto');
    window.__ybjEnsureVideoPlay('connect');
    return true;
  };
})();
