package cc.wellaza.autogps.ui.browser

import org.json.JSONObject

// 현재 화면이 줄서기 흐름의 어느 단계인지 돌려준다.
// CLOSED/DONE/FINAL/FORM/POPUP/JOIN 중 하나, 알아보지 못하면 빈 문자열.
val CHAIN_STAGE_JS =
    "(function(){\n" +
    "  function norm(el){ return (el.textContent || '').replace(/\\s+/g, ' ').trim(); }\n" +
    "  function visible(el){ var r = el.getBoundingClientRect(); return r.width > 0 && r.height > 0; }\n" +
    "  function hasBtn(t){\n" +
    "    var els = document.querySelectorAll('button, a, [role=\"button\"], div, span');\n" +
    "    for (var i = 0; i < els.length; i++) if (norm(els[i]) === t && visible(els[i])) return true;\n" +
    "    return false;\n" +
    "  }\n" +
    "  var b = document.body ? document.body.innerText : '';\n" +
    "  if (b.indexOf('영업중이 아닙니다') >= 0) return 'CLOSED';\n" +
    "  if (b.indexOf('대기번호') >= 0 || b.indexOf('줄서기취소') >= 0) return 'DONE';\n" +
    "  if (b.indexOf('꼭 확인하고 응답') >= 0) return 'FINAL';\n" +
    "  if (hasBtn('다음')) return 'FORM';\n" +
    "  if (hasBtn('웨이팅 등록하기')) return 'POPUP';\n" +
    "  if (b.indexOf('지금 줄서기') >= 0) return 'JOIN';\n" +
    "  return '';\n" +
    "})()"

// 텍스트가 정확히 같은 보이는 요소 중 마지막 것을 찾아, 그 요소를 감싼 버튼을 누른다.
// 누르면 CLICK, 버튼이 비활성이면 DISABLED, 찾지 못하면 빈 문자열을 돌려준다.
fun clickTextJs(text: String): String = """
(function(){
  function norm(el){ return (el.textContent || '').replace(/\s+/g, ' ').trim(); }
  function visible(el){ var r = el.getBoundingClientRect(); return r.width > 0 && r.height > 0; }
  var want = ${JSONObject.quote(text)};
  var els = document.querySelectorAll('button, a, [role="button"], div, span');
  var best = null;
  for (var i = 0; i < els.length; i++) {
    if (norm(els[i]) !== want) continue;
    if (!visible(els[i])) continue;
    best = els[i];
  }
  if (!best) return '';
  var btn = best.closest ? (best.closest('button') || best) : best;
  var off = btn.disabled === true || btn.getAttribute('aria-disabled') === 'true' ||
    (btn.className || '').indexOf('disabled') >= 0;
  if (off) return 'DISABLED';
  btn.click();
  return 'CLICK';
})()
""".trimIndent()
