/*
 * Compose screens for the sign-in and approval flow. Each public screen wraps its content in the
 * private Screen helper and only reports user actions through callbacks: a provider key, profile
 * fields, refresh or logout. The screens do no authentication or network work. The caller decides
 * which screen is shown and what each callback does.
 */
package cc.wellaza.autogps.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.BuildConfig
import cc.wellaza.autogps.R

/**
 * 인증 관련 단순 화면들 (로딩·로그인·프로필입력·승인대기·거부).
 */

@Composable
private fun Screen(content: @Composable (Modifier) -> Unit) {
    // Screen fills the window with the theme background and centres a column inside 32dp padding.
    // The content lambda receives Modifier.fillMaxWidth(), so elements given that modifier span
    // the padded width, while those built from a plain Modifier keep their natural width.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content(Modifier.fillMaxWidth()) }
    }
}

/**
 * The full-width modifier handed in by Screen goes unused here, so the text keeps its natural
 * width.
 */
@Composable
fun LoadingScreen() = Screen { Text("불러오는 중…") }

/**
 * onLogin receives one of the fixed keys "google", "kakao" or "naver", so the caller must match
 * these exact strings.
 */
@Composable
fun LoginScreen(onLogin: (String) -> Unit, onVersionClick: () -> Unit) = Screen { w ->
    Image(
        painter = painterResource(id = R.mipmap.ic_launcher),
        contentDescription = null,
        modifier = Modifier.size(84.dp).clip(RoundedCornerShape(20.dp)),
    )
    Text("autoGPS", Modifier.padding(top = 14.dp), style = MaterialTheme.typography.headlineMedium)
    Text(
        "로그인 후 관리자 승인을 받으면\n사용할 수 있습니다.",
        Modifier.padding(top = 8.dp, bottom = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The Google button has a white container and is the only one with a border, which outlines
    // it. The other two pass null and show no border.
    SocialButton(w, "Google로 로그인", R.drawable.ic_google,
        Color.White, Color(0xFF1F1F1F), BorderStroke(1.dp, Color(0xFFDADCE0))) { onLogin("google") }
    SocialButton(w, "카카오 로그인", R.drawable.ic_kakao,
        Color(0xFFFEE500), Color(0xFF191600), null) { onLogin("kakao") }
    SocialButton(w, "네이버 로그인", R.drawable.ic_naver,
        Color(0xFF03C75A), Color.White, null) { onLogin("naver") }

    // clickable comes before padding, so the padding area is also part of the touch target for
    // onVersionClick.
    Text(
        "v${BuildConfig.VERSION_NAME}",
        Modifier.clickable { onVersionClick() }
            .padding(start = 12.dp, top = 24.dp, end = 12.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun SocialButton(
    modifier: Modifier, text: String, icon: Int,
    bg: Color, fg: Color, border: BorderStroke?, onClick: () -> Unit,
) {
    // The caller's modifier, which is full width on the login screen, is extended with top spacing
    // and a fixed 52dp height.
    Button(onClick = onClick, modifier = modifier.padding(top = 10.dp).height(52.dp), shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg), border = border) {
        // Color.Unspecified leaves the drawable's own colours in place instead of tinting it with
        // the button's contentColor.
        Icon(painter = painterResource(id = icon), contentDescription = null,
            Modifier.size(22.dp), tint = Color.Unspecified)
        Spacer(Modifier.width(10.dp))
        Text(text, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun ProfileScreen(initialName: String, onSubmit: (String, String, String) -> Unit, onLogout: () -> Unit) = Screen { w ->
    var name by remember { mutableStateOf(initialName) }
    var phone by remember { mutableStateOf("") }
    var memo by remember { mutableStateOf("") }
    Text("가입 정보 입력", style = MaterialTheme.typography.headlineSmall)
    Text("관리자 승인을 위해 정보를 입력해주세요.", Modifier.padding(top = 8.dp, bottom = 20.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium)
    OutlinedTextField(name, { name = it }, w, label = { Text("이름 (필수)") }, singleLine = true)
    // w.padding builds a new modifier each time, so w itself stays plain full width for the next
    // field.
    OutlinedTextField(phone, { phone = it }, w.padding(top = 10.dp), label = { Text("휴대폰번호") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
    OutlinedTextField(memo, { memo = it }, w.padding(top = 10.dp), label = { Text("소속/메모") },
        placeholder = { Text("예: 본사, 강남지점") }, singleLine = true)
    // Only the name is required. A name of only spaces, such as "   ", counts as blank and keeps
    // the button disabled, while phone and memo may stay empty.
    val enabled = name.isNotBlank()
    // Every value is trimmed before submission. For example, " Kim " is sent as "Kim", and an
    // untouched phone field arrives as an empty string.
    Button(onClick = { onSubmit(name.trim(), phone.trim(), memo.trim()) },
        modifier = w.padding(top = 20.dp), enabled = enabled) { Text("저장하고 승인 신청") }
    // The logout TextButton uses a plain Modifier, so it keeps its natural width below the
    // full-width button.
    TextButton(onClick = onLogout, modifier = Modifier.padding(top = 6.dp)) { Text("로그아웃") }
}

@Composable
fun PendingScreen(onRefresh: () -> Unit, onLogout: () -> Unit) = Screen { w ->
    Text("승인 대기 중", style = MaterialTheme.typography.headlineSmall)
    Text("관리자 승인 후 사용할 수 있습니다.\n승인되면 새로고침을 눌러주세요.",
        Modifier.padding(top = 8.dp, bottom = 24.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium)
    // Refresh only invokes the callback. This screen does not check approval status itself or
    // change state.
    Button(onClick = onRefresh, modifier = w) { Text("새로고침") }
    TextButton(onClick = onLogout, modifier = Modifier.padding(top = 6.dp)) { Text("로그아웃") }
}

@Composable
fun RejectedScreen(onLogout: () -> Unit) = Screen { w ->
    Text("접근이 거부되었습니다", style = MaterialTheme.typography.headlineSmall)
    Text("관리자에게 문의하세요.", Modifier.padding(top = 8.dp, bottom = 24.dp),
        style = MaterialTheme.typography.bodyMedium)
    // On the rejected screen, logout is the only action offered.
    Button(onClick = onLogout, modifier = w) { Text("로그아웃") }
}
