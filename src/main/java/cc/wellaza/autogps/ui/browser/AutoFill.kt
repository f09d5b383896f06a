package cc.wellaza.autogps.ui.browser

import org.json.JSONArray
import org.json.JSONObject

// 스캔과 채움 스크립트가 함께 쓰는 공통 함수들(항목 목록·라벨·종류·값·선택지·진단).
private val JS_HELPERS = """
function norm(el){ return (el.textContent || '').replace(/\s+/g, ' ').trim(); }
function visible(el){ var r = el.getBoundingClientRect(); return r.width > 0 && r.height > 0; }
// 라벨 정리 — 나우웨이팅 양식은 "차량 번호" + "필수" + 안내문이 한 덩어리로 붙는다.
// "필수"/"선택" 앞까지가 실제 항목명이므로 거기서 자른다(저장 키를 짧고 안정되게 유지).
function cleanLabel(t){
  var cut = t.indexOf('필수');
  if (cut < 0) cut = t.indexOf('선택');
  if (cut > 0) t = t.slice(0, cut);
  t = t.trim();
  return t.length > 20 ? t.slice(0, 20) : t;
}
// 입력칸의 라벨 — 조상을 거슬러 올라가며 가장 가까운 앞쪽 형제의 텍스트를 쓴다.
function labelOf(el){
  var node = el, guard = 0;
  while (node && guard++ < 8) {
    var p = node.previousElementSibling;
    while (p) {
      var t = norm(p);
      if (t) return cleanLabel(t);
      p = p.previousElementSibling;
    }
    node = node.parentElement;
  }
  return '';
}
// select의 선택지 목록(사용자가 값을 직접 타이핑하지 않게 다이얼로그에 버튼으로 띄운다).
// 첫 항목인 안내 문구(placeholder)만 제외하고 실제 선택지는 모두 남긴다.
function optionsOf(e){
  if (e.tagName.toLowerCase() !== 'select') return [];
  var out = [];
  for (var i = 0; i < e.options.length; i++) {
    var o = e.options[i], t = norm(o);
    if (!t || !o.value) continue;
    if (t.indexOf('선택해') >= 0 || t.indexOf('입력(') >= 0) continue;
    out.push(t.length > 20 ? t.slice(0, 20) : t);
  }
  return out;
}
// 채울 수 있는 입력칸 목록(스캔·입력이 동일 순서를 보도록 한 곳에서 정의).
// 화이트리스트 대신 제외 목록을 쓴다 — type이 없거나 특이한 커스텀 입력칸도 놓치지 않기 위해서.
var SKIP = ['radio', 'checkbox', 'hidden', 'button', 'submit', 'reset', 'image', 'file'];
function docs(){
  var out = [document];
  var frames = document.querySelectorAll('iframe');
  for (var i = 0; i < frames.length; i++) {
    try { if (frames[i].contentDocument) out.push(frames[i].contentDocument); } catch (e) {}
  }
  return out;
}
function fields(){
  var out = [], ds = docs();
  for (var d = 0; d < ds.length; d++) {
    var els = ds[d].querySelectorAll('input, textarea, select, [contenteditable="true"]');
    for (var i = 0; i < els.length; i++) {
      var e = els[i], tag = e.tagName.toLowerCase();
      if (tag === 'input' && SKIP.indexOf((e.type || 'text').toLowerCase()) >= 0) continue;
      if (!visible(e)) continue;
      out.push(e);
    }
  }
  return out;
}
function kindOf(e){
  var tag = e.tagName.toLowerCase();
  if (tag === 'select') return 'select';
  if (tag === 'input' || tag === 'textarea') return 'text';
  return 'ce';
}
function valueOf(e){
  return kindOf(e) === 'ce' ? (e.textContent || '') : (e.value || '');
}
// 왜 못 찾았는지 사람이 읽을 수 있게 요약(스캔 결과가 비었을 때만 쓴다).
function diag(){
  var ins = document.querySelectorAll('input'), t = [];
  for (var i = 0; i < ins.length && i < 10; i++) {
    var r = ins[i].getBoundingClientRect();
    t.push((ins[i].type || '?') + '/' + (r.width | 0) + 'x' + (r.height | 0));
  }
  var sh = 0, all = document.querySelectorAll('*');
  for (var j = 0; j < all.length; j++) if (all[j].shadowRoot) sh++;
  return 'input=' + ins.length + ' textarea=' + document.querySelectorAll('textarea').length +
    ' select=' + document.querySelectorAll('select').length +
    ' iframe=' + document.querySelectorAll('iframe').length +
    ' ce=' + document.querySelectorAll('[contenteditable]').length +
    ' shadow=' + sh + ' | ' + t.join(' ');
}
""".trimIndent()

/**
 * 폼 항목 스캔. 채움 로직과 같은 규칙으로 항목·라벨·현재값을 모은다.
 * - label: 그 항목 앞쪽에 있는 가장 가까운 텍스트
 * - value: 현재값(input/textarea/select는 value, contenteditable은 textContent)
 * - kind: text/select/ce
 * - options: select의 선택지 목록. 사용자가 손으로 직접 타이핑하지 않게 다이얼로그가
 *   이 범주에서 고를 수 있게 버튼으로 띄운다.
 * 항목이 하나도 없으면 diag에 페이지 요약을 담는다.
 */
val FORM_SCAN_JS = """
(function(){
${JS_HELPERS}
  var list = fields(), out = [];
  for (var i = 0; i < list.length; i++) {
    out.push({i: i, label: labelOf(list[i]), value: valueOf(list[i]),
      kind: kindOf(list[i]), options: optionsOf(list[i])});
  }
  return JSON.stringify({fields: out, diag: out.length ? '' : diag()});
})()
""".trimIndent()

/** 채움 스크립트가 남긴 결과(data-af)를 읽고 지운다. 아직 없으면 빈 문자열. */
val AUTO_FILL_RESULT_JS =
    "(function(){\n" +
    "  var el = document.documentElement;\n" +
    "  var v = el.getAttribute('data-af') || '';\n" +
    "  if (v) el.removeAttribute('data-af');\n" +
    "  return v;\n" +
    "})()"

/**
 * 저장된 입력값을 항목에 맞춘다. 라벨이 정확히 일치하면 그 값을, 아니면 공백을 뺀 라벨끼리
 * 어느 한쪽이 다른 쪽을 포함하는 첫 항목의 값을 쓴다.
 * 빈 라벨은 어디에도 묶지 않는다.
 */
fun savedValueFor(label: String, saved: Map<String, String>): String {
    if (label.isBlank()) return ""
    // An exact label match wins before any whitespace-stripped or partial comparison.
    saved[label]?.let { return it }
    val key = label.filterNot { it.isWhitespace() }
    // This takes the first entry in the map's iteration order, so when several saved labels
    // overlap, that order decides the winner.
    return saved.entries.firstOrNull { (k, _) ->
        val name = k.filterNot { it.isWhitespace() }
        // Blank names are skipped because an empty string is contained in every key. Example:
        // label "차량 번호" becomes "차량번호" and matches a saved "차량번호" or "번호".
        name.isNotBlank() && (key.contains(name) || name.contains(key))
    }?.value ?: ""
}

/**
 * 이 항목에 드러낼 선택지를 정한다. select의 선택지 뒤에 라벨이 맞는 기록을 붙이고,
 * 중복 없이 최대 8개만 보인다.
 */
fun choicesFor(field: FormField, remembered: Map<String, List<String>>): List<String> {
    val key = field.label.filterNot { it.isWhitespace() }
    val past = remembered.entries.firstOrNull { (k, _) ->
        val name = k.filterNot { it.isWhitespace() }
        name.isNotBlank() && key.isNotBlank() && (key.contains(name) || name.contains(key))
    }?.value ?: emptyList()
    // Select options come first and distinct keeps the first copy. With 7 options and 3 remembered
    // values, only the first remembered value not already among the options makes the 8.
    return (field.options + past).distinct().take(8)
}

/** 항목별 선택지 기록. 새 선택이 앞에 오고 이전과 겹치지 않게 하되 최대 6개만 남긴다. */
fun rememberChoices(current: Map<String, List<String>>, used: Map<String, String>): Map<String, List<String>> {
    // Works on a copy, so the map passed in is left unchanged.
    val next = current.toMutableMap()
    used.forEach { (label, value) ->
        if (value.isNotBlank()) next[label] = (listOf(value) + (next[label] ?: emptyList())).distinct().take(6)
    }
    return next
}

/**
 * 스캔 결과 JSON을 [FormScan]으로 푼다. options가 없는 항목은 빈 목록이 된다.
 * 읽지 못하면 빈 목록과 안내 문구를 돌려준다.
 */
fun parseFormScan(json: String): FormScan = runCatching {
    val obj = JSONObject(json)
    // A scan with no fields array yields an empty list instead of failing.
    val arr = obj.optJSONArray("fields") ?: JSONArray()
    val out = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val opts = o.optJSONArray("options")
        // The !! is only reached when opts is non-null, because a null opts gives the empty range
        // 0 until 0.
        val options = (0 until (opts?.length() ?: 0)).map { opts!!.getString(it) }
        // A missing "i" throws, and the whole scan then falls back to the empty result below.
        // Missing label and value become "", and a missing kind becomes "text".
        FormField(o.getInt("i"), o.optString("label"), o.optString("value"), o.optString("kind", "text"), options)
    }
    // diag is only non-empty when the script found no fields.
    FormScan(out, obj.optString("diag"))
}.getOrElse { FormScan(emptyList(), "스캔 결과를 읽지 못했습니다") }

/**
 * values(항목 index → 넣을 값)대로 채운다. 네이티브 value setter로 넣고 input/change 이벤트를 보낸다.
 * 선택되지 않은 라디오 그룹은 첫 번째를 누르고, 결과는 data-af 속성에 남긴다.
 */
fun autoFillJs(values: Map<Int, String>): String {
    val payload = JSONObject()
    // Keys are written as decimal strings because JSON object keys must be strings; the script
    // turns them back with parseInt and skips empty values.
    values.forEach { (i, v) -> payload.put(i.toString(), v) }
    // Each index points into fields() as it stands when this script runs, so it only reaches the
    // intended input if the page has the same visible fields in the same order as at scan time.
    return """
(function(){
$JS_HELPERS
  var VALUES = $payload;
  function done(msg){ document.documentElement.setAttribute('data-af', msg); }
  function fire(el){
    el.dispatchEvent(new Event('input', {bubbles: true}));
    el.dispatchEvent(new Event('change', {bubbles: true}));
  }
  function scrollToBottom(){
    var root = document.scrollingElement || document.documentElement || document.body;
    if (root) root.scrollTop = root.scrollHeight;
    window.scrollTo(0, document.body.scrollHeight || document.documentElement.scrollHeight);
  }
  function setVal(el, val){
    try {
      var kind = kindOf(el);
      if (kind === 'ce') { el.focus(); el.textContent = val; fire(el); el.blur(); return el.textContent === val; }
      if (kind === 'select') {
        for (var i = 0; i < el.options.length; i++) {
          var o = el.options[i];
          // 선택지 버튼은 optionsOf처럼 20자로 자른 글자를 넘긴다.
          if (norm(o) === val || norm(o).slice(0, 20) === val || o.value === val) {
            var ds = Object.getOwnPropertyDescriptor(window.HTMLSelectElement.prototype, 'value');
            ds.set.call(el, o.value); fire(el);
            return true;
          }
        }
        return false;
      }
      var proto = el.tagName.toLowerCase() === 'textarea'
        ? window.HTMLTextAreaElement.prototype : window.HTMLInputElement.prototype;
      var d = Object.getOwnPropertyDescriptor(proto, 'value');
      el.focus();
      d.set.call(el, val); fire(el);
      if (el.value !== val) { el.value = val; fire(el); }
      el.blur();
      return el.value === val;
    } catch (e) { return false; }
  }
  // 미선택 라디오 그룹은 첫 번째("네") 선택
  var radios = document.querySelectorAll('input[type="radio"]');
  var groups = {};
  for (var i = 0; i < radios.length; i++) {
    var gn = radios[i].name || ('_' + i);
    (groups[gn] = groups[gn] || []).push(radios[i]);
  }
  for (var g in groups) {
    var any = false;
    for (var j = 0; j < groups[g].length; j++) if (groups[g][j].checked) any = true;
    if (!any) groups[g][0].click();
  }
  var list = fields(), fails = [];
  for (var k in VALUES) {
    var val = VALUES[k];
    if (!val) continue;
    var el = list[parseInt(k, 10)];
    if (!el || !setVal(el, val)) fails.push(el ? (labelOf(el) || ('#' + k)) : ('#' + k));
  }
  scrollToBottom();
  setTimeout(scrollToBottom, 250);
  done(fails.length ? '실패: ' + fails.join(', ') : '완료');
})();
""".trimIndent()
}
