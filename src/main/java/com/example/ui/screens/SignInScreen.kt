package com.example.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.viewmodel.FinanceViewModel

/** Shown while no user is signed in: email, Google, guest and phone sign-in. */
@Composable
fun SignInScreen(viewModel: FinanceViewModel) {
    val context = LocalContext.current
    val status by viewModel.syncStatusMessage.collectAsStateWithLifecycle()
    val syncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var verificationId by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    fun withEmail(action: (String, String) -> Unit) {
        if (email.isBlank() || password.isBlank()) error = "Introduce correo y contraseña"
        else { error = null; action(email.trim(), password) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Bienvenido", style = MaterialTheme.typography.headlineMedium)
        UiFormError(error)
        if (syncing) CircularProgressIndicator(Modifier.testTag("sync_progress"))
        Text(status, Modifier.testTag("sync_status"), style = MaterialTheme.typography.bodySmall)
        UiField(email, { email = it }, "Correo electrónico", "input_email")
        UiField(password, { password = it }, "Contraseña", "input_password", password = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ withEmail(viewModel::loginWithEmail) }, Modifier.testTag("btn_login")) { Text("Iniciar sesión") }
            OutlinedButton({ withEmail(viewModel::registerWithEmail) }, Modifier.testTag("btn_register")) { Text("Registrarse") }
        }
        OutlinedButton({ viewModel.loginWithGoogle(context) }, Modifier.fillMaxWidth().testTag("btn_google")) { Text("Continuar con Google") }
        OutlinedButton(viewModel::loginAsGuest, Modifier.fillMaxWidth().testTag("btn_guest")) { Text("Entrar como invitado") }
        UiField(phone, { phone = it }, "Teléfono", "input_phone")
        OutlinedButton({
            val activity = context as? Activity
            if (phone.isBlank() || activity == null) error = "Introduce un número de teléfono"
            else { error = null; viewModel.sendPhoneVerificationCode(phone.trim(), activity) { verificationId = it } }
        }, Modifier.fillMaxWidth().testTag("btn_send_code")) { Text("Enviar código") }
        verificationId?.let { vId ->
            UiField(code, { code = it }, "Código SMS", "input_code")
            Button({
                if (code.isBlank()) error = "Introduce el código" else { error = null; viewModel.verifyPhoneCode(vId, code.trim()) }
            }, Modifier.fillMaxWidth().testTag("btn_verify")) { Text("Verificar") }
        }
    }
}
