/*
 * Watches an auto-join tab until its waiting list opens or a registration already exists, and
 * holds the page scripts that check the page and fill in and submit the waiting form. Each pass
 * re-reads the tab URL. If it yields a spot id and WaitingApi returns a state, the server answer
 * decides the result and the next pass comes after 1000 ms. Otherwise DETECT_JS runs through
 * evalString, and the next pass comes after 500 ms. The first OPEN or DONE goes to the callback
 * once, and the loop stops. It starts again only when autoJoinOn or show changes. The scripts
 * report progress as short status strings, which evalString turns into plain Kotlin strings.
 */
package cc.wellaza.autogps.ui.browser

import android.webkit.WebView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

import org.json.JSONArray

// 서버 API로 상태를 읽을 수 있으면 1초, 없으면 DOM을 0.5초 간격으로 본다.
private const val API_POLL_MS = 1000L
/**
 * Used after a DOM pass that finds neither OPEN nor DONE, and for any pass where the API could not
 * be used.
 */
private const val DOM_POLL_MS = 500L

// DOM 감지(폴백). 대기번호/줄서기취소가 보이면 'DONE', '지금 줄서기'가 보이면 'OPEN'.
val DETECT_JS =
    """
    (function(){
      var b = document.body ? document.body.innerText : '';
      if (b.indexOf('대기번호') >= 0 || b.indexOf('줄서기취소') >= 0) return 'DONE';
      if (b.indexOf('지금 줄서기') >= 0) return 'OPEN';
      return '';
    })()
    """.trimIndent()

// 웨이팅 양식 자동 진행: 선택되지 않은 라디오 그룹마다 첫 항목을 고르고, 보이는 '다음' 버튼이
// 활성 상태면 누른다. 최종 확인 모달이 아닌 모달이 떠 있으면 손대지 않는다.
val FORM_NEXT_JS =
    """
    (function(){
      var body = document.body ? document.body.innerText : '';
      if (body.indexOf('웨이팅 등록하기') < 0) return '';
      // 메시지창이 떠 있는 상태에서 그 아래 "다음"을 강제로 누르면 사이트가 오류를 낸다.
      // 최종 확인 모달만 예외로 두고(FINAL_CONFIRM_JS가 처리), 나머지는 손대지 않고 물러난다.
      var open = document.querySelector('.modal.is-active');
      if (open) {
        var mt = (open.textContent || '').replace(/\s+/g, ' ');
        if (mt.indexOf('꼭 확인하고 응답') < 0) return 'MODAL';
      }
      function norm(el){ return (el.textContent || '').replace(/\s+/g, ' ').trim(); }
      function visible(el){ var r = el.getBoundingClientRect(); return r.width > 0 && r.height > 0; }
      var radios = document.querySelectorAll('input[type="radio"]');
      var groups = {};
      for (var i = 0; i < radios.length; i++) {
        var n = radios[i].name || ('_' + i);
        (groups[n] = groups[n] || []).push(radios[i]);
      }
      for (var g in groups) {
        var checked = false;
        for (var j = 0; j < groups[g].length; j++) if (groups[g][j].checked) checked = true;
        if (!checked) groups[g][0].click();
      }
      var els = document.querySelectorAll('button, a, [role="button"], input[type="submit"], div, span');
      var best = null;
      for (var k = 0; k < els.length; k++) {
        if (norm(els[k]) !== '다음') continue;
        if (!visible(els[k])) continue;
        best = els[k];
      }
      if (!best) return '';
      // 실제로 누를 대상은 감싸고 있는 button(있으면). 비활성 상태면 클릭해도 진행되지 않으므로
      // 성공으로 보고하지 않는다 — 값이 덜 채워졌는데 등록된 줄 알면 줄서기를 통째로 놓친다.
      var btn = best.closest ? (best.closest('button') || best) : best;
      var off = btn.disabled === true ||
        btn.getAttribute('aria-disabled') === 'true' ||
        (btn.className || '').indexOf('disabled') >= 0;
      if (off) return 'DISABLED';
      btn.click();
      return 'NEXT';
    })()
    """.trimIndent()

// 최종 확인 모달: 동의 체크를 먼저 하고, 확인 버튼이 활성이면 autoConfirm일 때만 누른다.
// '영업중이 아닙니다'가 보이면 'CLOSED'를 돌려주고 아무것도 누르지 않는다.
fun finalConfirmJs(autoConfirm: Boolean) =
    """
    (function(){
      function norm(el){ return (el.textContent || '').replace(/\s+/g, ' ').trim(); }
      function visible(el){ var r = el.getBoundingClientRect(); return r.width > 0 && r.height > 0; }
      var body = document.body ? document.body.innerText : '';
      // 아직 열리지 않았는데 "다음"을 누르면 서버가 이 모달로 거부한다. 여기에도 "확인" 버튼이 있어
      // 그대로 두면 거부를 눌러놓고 등록에 성공한 줄 알게 된다(2026-08-13 실측).
      if (body.indexOf('영업중이 아닙니다') >= 0) return 'CLOSED';
      if (body.indexOf('꼭 확인하고 응답') < 0) return '';
      var els = document.querySelectorAll('button, a, [role="button"], div, span');
      var target = null;
      for (var i = 0; i < els.length; i++) {
        if (norm(els[i]) !== '확인') continue;
        if (!visible(els[i])) continue;
        target = els[i];
      }
      if (!target) return 'WAIT';
      var btn = target.closest ? (target.closest('button') || target) : target;
      var off = btn.disabled === true || btn.getAttribute('aria-disabled') === 'true' ||
        (btn.className || '').indexOf('disabled') >= 0;
      function boxes(){ return document.querySelectorAll('input[type="checkbox"]'); }
      function hasBox(){ return boxes().length > 0 || document.querySelectorAll('[aria-checked]').length > 0; }
      function isChecked(){
        var bs = boxes();
        for (var i = 0; i < bs.length; i++) if (bs[i].checked) return true;
        return document.querySelectorAll('[aria-checked="true"], [data-checked="true"]').length > 0;
      }
      // 체크가 먼저다. 사이트가 확인 버튼에 disabled를 달지 않고 색만 바꾸면 비활성을 알아볼 수 없어,
      // 체크 없이 눌러버리고 등록된 줄 알게 된다. 체크 상태를 아예 읽을 수 없을 때만 버튼 상태에 맡긴다.
      if (!off && (isChecked() || !hasBox())) {
        if (!$autoConfirm) return 'CHECKED'; // 체크됐고 확인도 활성 — 여기까지만 하고 사람에게 넘긴다
        btn.click();
        return 'CONFIRMED';
      }
      if (!isChecked()) {
        var bs = boxes();
        if (bs.length) { bs[0].click(); }
        else {
          var all = document.querySelectorAll('label, span, div, p');
          for (var j = 0; j < all.length; j++) {
            var t = norm(all[j]);
            if (t.indexOf('꼭 확인하고 응답') === 0 && t.length < 30 && visible(all[j])) { all[j].click(); break; }
          }
        }
      }
      return 'WAIT';
    })()
    """.trimIndent()

// evaluateJavascript(JS 문자열 리터럴을 반환)의 콜백을 suspend로 감싼다.
// 결과가 비었거나 "null"이면 빈 문자열, JSON 문자열로 풀리지 않으면 원문을 돌려준다.
suspend fun evalString(webView: WebView, js: String): String = suspendCancellableCoroutine { cont ->
    webView.evaluateJavascript(js) { raw ->
        val v = raw?.trim().orEmpty().let {
            // evaluateJavascript hands back a JSON literal, so the script result 'OPEN' arrives as
            // "OPEN" with quotes. Wrapping it gives ["OPEN"], and getString(0) returns OPEN. Text
            // that does not parse inside brackets is returned unchanged.
            if (it.isEmpty() || it == "null") "" else runCatching { JSONArray("[$it]").getString(0) }.getOrDefault(it)
        }
        cont.resume(v)
    }
}

// 자동줄서기가 켜진 탭이 표시 중일 때, 줄서기가 열리거나(OPEN) 이미 등록됐는지(DONE)를 감시한다.
@Composable
fun AutoJoinWatchEffect(
    tab: BrowserTab,
    show: Boolean,
    onEvent: (AutoJoinEvent) -> Unit,
) {
    // 콜백이 바뀌어도 Effect를 재시작하지 않는다
    val onEventState = rememberUpdatedState(onEvent)
    // Only these two keys restart the effect: changing either cancels the running loop and starts
    // a fresh one. The callback is read through onEventState so a new lambda takes effect without
    // a restart.
    LaunchedEffect(tab.autoJoinOn, show) {
        // A hidden tab or disabled auto-join polls nothing until a key changes.
        if (!show || !tab.autoJoinOn) return@LaunchedEffect
        // The loop ends only by returning after an event or by cancellation, which takes effect
        // inside delay or evalString.
        while (true) {
            // 서버 API로 상태를 읽을 수 있으면 그것을 쓰고, 아니면 DOM을 본다.
            val spotId = WaitingApi.spotIdFrom(tab.view.webView.url)
            // A URL without a spot id goes straight to the DOM check on this pass. Because the URL
            // is read again each time, navigating can switch between API and DOM mode.
            if (spotId != null) {
                // A null state means the server status could not be read, and this pass falls back
                // to the DOM check below.
                val state = WaitingApi.fetchState(spotId)
                if (state != null) {
                    // Registration is checked before openness, so a spot that is open and already
                    // joined reports DONE. Only an explicit true counts; false or null go on to
                    // the open check.
                    if (WaitingApi.hasWaiting(spotId) == true) {
                        onEventState.value(AutoJoinEvent.DONE)
                        return@LaunchedEffect
                    }
                    if (state.open) {
                        onEventState.value(AutoJoinEvent.OPEN)
                        return@LaunchedEffect
                    }
                    // The API answered but nothing changed. continue skips the DOM check, so API
                    // and DOM results are never mixed on one pass.
                    delay(API_POLL_MS)
                    continue
                }
            }
            // Any other result, including the empty string that DETECT_JS or evalString's null
            // handling gives, falls through to the delay.
            when (evalString(tab.view.webView, DETECT_JS)) {
                "OPEN" -> {
                    onEventState.value(AutoJoinEvent.OPEN)
                    return@LaunchedEffect
                }
                "DONE" -> {
                    onEventState.value(AutoJoinEvent.DONE)
                    return@LaunchedEffect
                }
            }
            // The DOM check runs again after 500 ms; the URL and API are rechecked first on the
            // next pass.
            delay(DOM_POLL_MS)
        }
    }
}
